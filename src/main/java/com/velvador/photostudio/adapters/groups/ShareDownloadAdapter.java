/*
 * Shows one download cell in the share grid. onBindViewHolder applies the base per-cell layout and
 * then hands off to bindDownload, so a subclass can restyle the icon and label without repeating
 * the layout step.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class ShareDownloadAdapter extends ShareBaseAdapter {

    public static final String tag = UtilsCommon.getTag(ShareDownloadAdapter.class.getSimpleName());


    public ShareDownloadAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context, onItemClickListener);
    }


    @Override
    public String getTitle() {
        // The tag string also serves as this group's title.
        return tag;
    }


    @Override
    public int getItemCount() {
        return 1;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ShareItemViewHolder holder = (ShareItemViewHolder) vh;

        super.applyItemLayout(holder, position);

        bindDownload(holder);
    }


    /**
     * Subclasses override this, as ShareDownloadStyledAdapter does. This version sets only the
     * icon image and label text and leaves the icon's background and tint untouched.
     */
    public void bindDownload(@NonNull ShareItemViewHolder holder) {
        holder.iconView.setImageResource(R.drawable.ic_share_download);
        holder.labelView.setText(context.getString(R.string.download));
    }
}
