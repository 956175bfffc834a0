/*
 * Shows the variants of a doll style as a grid of thumbnails inside a group-based recycler
 * adapter. Each item is a DollStyleResources: a spinner shows until its processingResult arrives,
 * then Glide loads the result's local URI. A GIF extension loads as an animated GifDrawable, and
 * anything else loads as a static image decoded at sideSize. The owner sets items and
 * selectedVariantId directly, builds a DiffUtilCallback over the old and new state, and dispatches
 * the diff through updateCallback. Clicks go from each ItemHolder to the shared listener, which is
 * attached on bind and cleared on recycle.
 */
package com.velvador.photostudio.doll;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class DollStyleVariantGroupAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(DollStyleVariantGroupAdapter.class.getSimpleName());
    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    /**
     * Pixel size of the postprocessing_effect_side_size dimension, used as the decode size for
     * static thumbnails.
     */
    public final int sideSize;
    public final OnItemClickListener itemClickListener;
    /**
     * Receives DiffUtil updates for this group; the owner must assign items before dispatching, so
     * rebinds read the new list.
     */
    public final GroupAdapterListUpdateCallback updateCallback;
    /**
     * Replaced wholesale by the owner; null and empty both count as zero items.
     */
    public List<DollStyleResources> items;
    /**
     * Starts at -1; an item is drawn checked only when its variant id equals this value.
     */
    public int selectedVariantId = -1;

    public DollStyleVariantGroupAdapter(Context context, OnItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);

        sideSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.itemClickListener = itemClickListener;
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(items) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.doll_style_variant_item;
    }

    @Override
    public boolean isSelectable(int position) {
        // Bounds check that guards getItem and onBindViewHolder against positions outside the
        // current list.
        return position >= 0 && position < getItemCount();
    }

    @Override
    public DollStyleResources getItem(int position) {
        if (isSelectable(position)) {
            return items == null ? null : items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemHolder instances.
        ItemHolder h = ((ItemHolder) holder);
        if (isSelectable(position)) {
            DollStyleResources dtl = items.get(position);
            ProcessingResultEvent result = dtl.processingResult;
            boolean hasResult = result != null;

            // Selection is not stored on the item; it is derived on each bind by comparing ids, so
            // a selection change needs a rebind of the affected items.
            h.frame.setChecked(selectedVariantId == dtl.variant.id);
            // The spinner stays visible while the variant has no processing result yet.
            h.progress.setVisibility(hasResult ? View.GONE : View.VISIBLE);

            // The pro badge is hidden for every variant in this list.
            h.proBadge.setVisibility(View.GONE);

            if (hasResult) {
                Uri localUri = result.localUri;
                if (AppHelpers.isGifExtension(AppHelpers.getExtension(localUri))) {
                    // GIF results load as GifDrawable so they animate, without an override size.
                    // The ObjectKey signature on trackingInfo becomes part of Glide's cache key,
                    // so a new result at the same URI is not served from an older cached entry.
                    requestManager.as(GifDrawable.class)
                            .load(localUri)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .signature(new ObjectKey(result.trackingInfo))
                            .error(R.drawable.no_photo_themed)
                            .addListener(com.velvador.photostudio.utils.glide.GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                            .into(h.image);
                } else {
                    // Static results are decoded at sideSize and dontTransform skips Glide
                    // transformations, leaving scaling to the scale-type listener. DATA caches
                    // only the source data, and the trackingInfo signature separates results that
                    // share a URI.
                    GlideUtils.load(requestManager, localUri)
                            .apply(UtilsCommon.getRequestOption(context))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontTransform()
                            .override(sideSize)
                            .signature(new ObjectKey(result.trackingInfo))
                            .error(R.drawable.no_photo_themed)
                            .addListener(com.velvador.photostudio.utils.glide.GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                            .into(h.image);
                }
            } else {
                // Clears any earlier load, so a reused holder does not keep a previous variant's
                // image or get a late callback.
                requestManager.clear(h.image);
            }
            // Reassigned on every bind because onViewRecycled nulls it.
            h.clickListener = itemClickListener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemHolder h = (ItemHolder) holder;
        super.onViewRecycled(h);
        // Cancels the holder's pending Glide request and releases its image before the view is
        // reused.
        requestManager.clear(h.image);

        h.clickListener = null;
    }

    /**
     * Compares two snapshots of the variant list. The selected ids are passed in separately
     * because selection lives on the adapter, not on the items. Passing the same list twice with
     * different ids produces updates only for items whose checked state flips.
     */
    public static class DiffUtilCallback extends DiffUtil.Callback {
        public final List<DollStyleResources> oldList;
        public final List<DollStyleResources> newList;
        public final int oldSelectedId;
        public final int newSelectedId;

        public DiffUtilCallback(List<DollStyleResources> oldList,
                                List<DollStyleResources> newList,
                                int oldSelectedId,
                                int newSelectedId) {
            this.oldList = oldList;
            this.newList = newList;
            this.oldSelectedId = oldSelectedId;
            this.newSelectedId = newSelectedId;
        }

        @Override
        public int getOldListSize() {
            return oldList == null ? 0 : oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList == null ? 0 : newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            if (oldItem != null) {
                DollStyleResources newItem = newList.get(newItemPosition);
                // Identity is the variant id; a null entry on either side never matches.
                return newItem != null && UtilsCommon.areEqual(oldItem.variant.id, newItem.variant.id);
            }

            return false;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            DollStyleResources newItem = newList.get(newItemPosition);

            // An item is unchanged only if its checked state is the same and its processing result
            // is equal. Example with old selection 3 and new selection 5: id 3 gives true vs false
            // and changes, id 5 gives false vs true and changes, and id 7 gives false vs false and
            // is unchanged if its result matches.
            return (oldItem.variant.id == oldSelectedId) == (newItem.variant.id == newSelectedId) &&
                    UtilsCommon.areEqual(oldItem.processingResult, newItem.processingResult);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final StatedFrameLayout frame;
        public final View proBadge;
        public final ImageView image;
        public final ProgressBar progress;
        public OnItemClickListener clickListener;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            // The layout root must be a StatedFrameLayout, since the next line casts itemView to
            // it.
            super(inflater.inflate(R.layout.doll_style_variant_item, parent, false));
            frame = (StatedFrameLayout) itemView;
            proBadge = itemView.findViewById(R.id.doll_pro);
            image = itemView.findViewById(android.R.id.icon1);
            progress = itemView.findViewById(android.R.id.progress);
            AppHelpers.setProgressBarColor(progress, 0xFFFFD300);

            // The click handler is registered once, and the click target changes only through
            // clickListener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            // Drops the listener so a recycled holder cannot deliver clicks for a previous
            // binding.
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // Clicks that arrive while no listener is bound are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
