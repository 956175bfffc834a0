/*
 * Shows a single share-grid cell offering to create a composition. It reuses the base share
 * adapter's holder and per-cell layout, and sets only its own icon and label. The icon is chosen
 * once in the constructor, so switching between the enabled and disabled look needs a new adapter.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class ShareCompositionAdapter extends ShareBaseAdapter {

    private static final String tag = UtilsCommon.getTag(ShareCompositionAdapter.class.getSimpleName());


    public final int iconResId;


    public ShareCompositionAdapter(
        Context context, OnItemClickListener onItemClickListener,
        boolean createEnabled
    ) {
        super(context, onItemClickListener);
        // When createEnabled is true the cell shows the create-composition icon, and when it is
        // false it shows the disabled icon. The label is the same either way.
        iconResId = createEnabled
            ? R.drawable.ic_create_composition
            : R.drawable.ic_share_photolab_disabled;
    }


    @Override
    public String getTitle() {
        return null;
    }


    @Override
    public int getItemCount() {
        // There is always exactly one cell, so onBindViewHolder only ever sees position 0.
        return 1;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ShareItemViewHolder holder = (ShareItemViewHolder) vh;

        super.applyItemLayout(holder, position);

        holder.iconView.setImageResource(iconResId);

        holder.labelView.setText(context.getString(R.string.mixes_create_option));
    }
}
