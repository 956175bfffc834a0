/*
 * RecyclerView group adapter that shows one circular thumbnail per doll style from a list of
 * DollStyleResources and marks the style whose id equals selectedId. A row binds only once its
 * processing result exists, and the image is loaded with Glide from that result's local uri.
 * Clicks pass through ItemHolder to the shared listener, which is attached on bind and dropped on
 * recycle. DiffUtilCallback compares two list snapshots plus the old and new selected ids, so
 * selection changes and new results update only the affected rows.
 */
package com.velvador.photostudio.doll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class DollStyleGroupAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.createTag(DollStyleGroupAdapter.class.getSimpleName());

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager glide;
    /**
     * Pixel size that thumbnails are decoded to, read from the effect side-size dimension.
     */
    public final int sideSize;

    public final OnItemClickListener clickListener;
    public final GroupAdapterListUpdateCallback listUpdateCallback;

    /**
     * Replaced by callers; a null or empty list shows no rows.
     */
    public List<DollStyleResources> resources;
    /**
     * Style id of the highlighted row; -1 leaves every row unselected as long as no style uses
     * that id.
     */
    public int selectedId = -1;

    public DollStyleGroupAdapter(Context context, OnItemClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = Glide.with(context);
        this.sideSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.clickListener = clickListener;
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(resources) ? 0 : resources.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row type, identified by its layout resource id.
        return R.layout.doll_style_item;
    }

    @Override
    public boolean isSelectable(int position) {
        // Positions outside 0..count-1 are rejected, which also covers a null list, since the
        // count is then 0.
        return position >= 0 && position < getItemCount();
    }

    @Override
    public DollStyleResources getItem(int position) {
        return isSelectable(position) && resources != null ? resources.get(position): null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder customHolder, int position) {
        ItemHolder holder = (ItemHolder) customHolder;
        if (!isSelectable(position)) {
            return;
        }
        DollStyleResources item = resources.get(position);
        ProcessingResultEvent processingResult = item.processingResult;
        // Binding stops here until the style's result exists, so this call sets no image and no
        // listener.
        if (processingResult == null) {
            return;
        }
        // Counts the variants beyond the one shown: a style with 3 variants gives extras 2, and
        // the badge reads +2.
        int extras = item.style.variants.size() - 1;
        boolean selected = selectedId == item.style.id;

        holder.proView.setVisibility(View.GONE);
        holder.itemView.setBackgroundResource(selected ? R.drawable.doll_style_list_item_selected : 0);
        // Only the selected background drawable gets level 5000; unselected rows have no
        // background resource.
        if (selected) holder.itemView.getBackground().setLevel(5000);
        // Unselected thumbnails are shrunk to about 78 percent, so only the selected one is drawn
        // at full size.
        holder.imageView.setScaleX(selected ? 1: 0.77777f);
        holder.imageView.setScaleY(selected ? 1: 0.77777f);
        // The count badge shows only for the selected style, and only when that style has more
        // than one variant.
        holder.countView.setVisibility(selected && extras > 0 ? View.VISIBLE: View.GONE);
        if (extras > 0) {
            holder.countView.setText("+" + extras);
        }
        // The trackingInfo signature makes Glide treat a new processing result as a different
        // image even at the same uri. DATA caching keeps the source data, and the image is cut to
        // a circle at sideSize.
        com.velvador.stickers.utils.GlideUtils.load(glide, processingResult.localUri).apply(UtilsCommon.getImagePlaceholder(context)).diskCacheStrategy(DiskCacheStrategy.DATA).transform(new CircleTransform()).override(sideSize).signature(new ObjectKey(processingResult.trackingInfo)).error(R.drawable.no_photo_themed).addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy).into(holder.imageView);
        holder.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder customHolder) {
        ItemHolder holder = (ItemHolder) customHolder;
        super.onViewRecycled(holder);
        // Cancels any pending load into the view and removes the listener, so a reused holder
        // cannot report clicks for its previous row.
        glide.clear(holder.imageView);
        holder.clickListener = null;
    }

    /**
     * Holds the views of one row. The click listener is swapped on each bind, while the view's own
     * click handler stays fixed.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ImageView imageView;
        public final TextView countView;
        public final View proView;

        public OnItemClickListener clickListener;
        
        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.doll_style_item, parent, false));
            imageView = itemView.findViewById(android.R.id.icon1);
            countView = itemView.findViewById(android.R.id.text2);
            proView = itemView.findViewById(R.id.doll_pro);
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            // Does the same clearing as onViewRecycled, for callers that recycle through the
            // RecycledView interface.
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // Clicks on a holder with no listener are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }

    /**
     * Compares list snapshots by style id. Callers pass the selected id from before and after the
     * change, so a change in selection alone can mark rows as changed.
     */
    public static class DiffUtilCallback extends DiffUtil.Callback {
        public final List<DollStyleResources> oldList;
        public final List<DollStyleResources> newList;
        public final int oldSelectedId;
        public final int newSelectedId;

        public DiffUtilCallback(List<DollStyleResources> oldList, List<DollStyleResources> newList, int oldSelectedId, int newSelectedId) {
            this.oldList = oldList;
            this.newList = newList;
            this.oldSelectedId = oldSelectedId;
            this.newSelectedId = newSelectedId;
        }

        @Override
        public int getOldListSize() {
            // A null list counts as empty.
            return oldList == null ? 0: oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList == null ? 0: newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            DollStyleResources newItem = newList.get(newItemPosition);
            // Null entries never match, so they are treated as removed and inserted.
            return oldItem != null && newItem != null && UtilsCommon.objectsEqual(oldItem.style.id, newItem.style.id);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            DollStyleResources newItem = newList.get(newItemPosition);
            // Assumes non-null items, unlike areItemsTheSame.
            boolean oldSelected = oldItem.style.id == oldSelectedId;
            boolean newSelected = newItem.style.id == newSelectedId;
            // Example: moving the selection from style 4 to style 7 marks only those two rows as
            // changed, while rows with an unchanged result and selection stay as they are.
            return oldSelected == newSelected &&
                    UtilsCommon.objectsEqual(oldItem.processingResult, newItem.processingResult);
        }
    }
}
