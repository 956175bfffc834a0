package com.velvador.photostudio.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View v);

    interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongClick(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, View v);
    }
    /**
     * Adds no methods; implementers are recognised by type alone.
     */
    interface OnItemLongUnpressedListener extends OnItemLongClickListener {}
}
