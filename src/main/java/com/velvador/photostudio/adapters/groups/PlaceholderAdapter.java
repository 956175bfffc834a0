/*
 * Spacer row adapter: LayoutAdapter inflates the placeholder layout with no click listener, and
 * visibility is fixed at construction. Binding forces the row height to itemHeight, and recycling
 * restores WRAP_CONTENT before calling holder.recycle.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class PlaceholderAdapter extends LayoutAdapter {
    public static final String TAG = UtilsCommon.getTag(PlaceholderAdapter.class.getSimpleName());

    /**
     * Public and mutable; it is read on every bind, so a new value takes effect the next time the
     * row is bound.
     */
    public int itemHeight;

    public PlaceholderAdapter(Context context, int itemHeight, boolean show) {
        super(context, R.layout.photo_chooser_placeholder_item, null);
        this.itemHeight = itemHeight;
        setVisible(show);
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Width is left alone, and layout params are reapplied only when the height actually
        // differs.
        if (layoutParams != null && layoutParams.height != itemHeight) {
            layoutParams.height = itemHeight;
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onViewRecycled(LayoutAdapterHolder holder) {
        super.onViewRecycled(holder);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(layoutParams);
        }
        // Called after the height reset, so the holder is recycled at its default height.
        holder.recycle();
    }
}
