/*
 * Shows neuro-portrait layouts as square thumbnails in a RecyclerView group. Items come from the
 * public layouts list; selectedId marks the checked item, and selectedIds lists items whose
 * overlay is shown while they are not the checked one. Binding first clears any earlier Glide
 * request on the reused view, then loads either a static thumbnail or an animated GIF, chosen by
 * the preview URL's file extension. Recycling clears the request and the click listener again.
 * Clicks go from the item holder to the OnItemClickListener passed to the constructor, which is
 * attached on each bind, and stable ids come from each layout's id.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.ProportionalFrameLayout;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.List;

public class NeuroPortraitLayoutGroup extends GroupAdapter {
    public static final String groupTag = UtilsCommon.makeTag(
            NeuroPortraitLayoutGroup.class.getSimpleName()
    );

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    /**
     * Pixel size passed to Glide's override for static thumbnails, read once from a dimension
     * resource.
     */
    public final int thumbnailSize;

    public final OnItemClickListener clickListener;

    /**
     * Assigned from outside; null or empty counts as zero items.
     */
    public List<NeuroLayout> layouts;
    /**
     * Ids of layouts whose overlay view is shown when they are not the selected one.
     */
    public HashSet<Integer> selectedIds = new HashSet<>();
    /**
     * -1 stands for no selection, as long as no layout carries id -1.
     */
    public int selectedId = -1;

    public NeuroPortraitLayoutGroup(Context context,
                                    OnItemClickListener layoutClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = Glide.with(context);
        this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.clickListener = layoutClickListener;
        // Stable ids let RecyclerView match holders to layouts by the ids getItemId returns.
        setHasStableIds(true);
    }

    @Override
    public String getTitle() {
        return groupTag;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(layouts) ? 0 : layouts.size();
    }

    @Override
    public long getItemId(int position) {
        final NeuroLayout layout = getItem(position);
        // Positions outside the list yield -1.
        return layout == null ? -1L : (long) layout.id;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.neuro_portrait_layout_item;
    }

    @Override
    public boolean isSelectable(int adapterPosition) {
        // True only for 0 <= position < getItemCount(), so with a null or empty list no position
        // qualifies.
        return adapterPosition >= 0 && adapterPosition < getItemCount();
    }

    @Override
    public NeuroLayout getItem(int adapterPosition) {
        return isSelectable(adapterPosition) && layouts != null ? layouts.get(adapterPosition) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder) viewHolder;
        // Out-of-range positions leave the holder as it was.
        if (isSelectable(position)) {
            NeuroLayout layout = layouts.get(position);
            // Derives the view's transition name from the layout id, so each layout gets its own
            // name.
            Utils.applyGeneratedTransitionName(holder.imageView, layout.id);

            final boolean isFadedOut = selectedIds.contains(layout.id);
            final boolean isSelected = selectedId == layout.id;
            // GIF previews are loaded as animated drawables
            final boolean isGif = AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(layout.previewUrl));

            holder.proBadge.setVisibility(View.GONE);
            holder.frameView.setChecked(isSelected);
            holder.frameView.setRatio(1f);
            // Example: selectedId 5 and selectedIds {5, 7}: item 5 is checked with no overlay,
            // item 7 is unchecked with the overlay, and item 9 has neither.
            holder.overlayView.setVisibility(!isSelected && isFadedOut ? View.VISIBLE : View.GONE);

            // Cancels a request started for whichever layout this recycled view showed before, so
            // its result cannot land on the new item.
            requestManager.clear(holder.imageView);
            Uri thumbnailUri = Utils.parseUriOrNull(layout.previewUrl);
            if (!isGif) {
                // Static path: DATA caches only the source bytes, dontTransform keeps the image
                // unscaled by transforms, and override caps decoding at thumbnailSize.
                GlideUtils.load(requestManager, thumbnailUri)
                        .apply(UtilsCommon.getRequestOption(context))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .error(R.drawable.image_error_placeholder)
                        .override(thumbnailSize)
                        .into(holder.imageView);
            } else {
                // GIF path decodes into GifDrawable with no size override or transform, keeping
                // the same error drawable.
                requestManager.as(GifDrawable.class)
                        .load(thumbnailUri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.image_error_placeholder)
                        .into(holder.imageView);
            }

            // Attached last, so a click reaches the listener only once the item has been bound.
            holder.clickListener = clickListener;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ItemHolder holder = (ItemHolder) viewHolder;
        // After the parent's recycling, the Glide request and the listener are released so an
        // off-screen holder keeps neither.
        super.onViewRecycled(holder);
        requestManager.clear(holder.imageView);
        holder.clickListener = null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ProportionalFrameLayout frameView;
        public final ImageView imageView;
        public final ProgressBar progressBar;
        public final View overlayView;
        public final View proBadge;

        public OnItemClickListener clickListener;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.neuro_portrait_layout_item, parent, false));

            final View itemView = this.itemView;
            // The item layout's root view must be a ProportionalFrameLayout, otherwise this cast
            // fails.
            this.frameView = (ProportionalFrameLayout) itemView;
            this.imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            this.progressBar = (ProgressBar) itemView.findViewById(android.R.id.progress);
            AppHelpers.tintProgressBar(progressBar);
            this.overlayView = itemView.findViewById(android.R.id.icon2);
            this.proBadge = itemView.findViewById(R.id.neuro_pro);

            // The whole item is the click target, and it forwards to the listener set on bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            // Clears only the listener; the image request is cleared by the adapter's
            // onViewRecycled.
            this.clickListener = null;
        }

        @Override
        public void onClick(View v) {
            final OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
