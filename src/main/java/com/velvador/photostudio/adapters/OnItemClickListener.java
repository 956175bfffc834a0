package com.velvador.photostudio.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    void onItemClick(RecyclerView.ViewHolder holder, View v);

    interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongClick(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, View v);
    }
    /**
     * Also hears when the press on an item ends (finger lifted or gesture cancelled).
     */
    interface OnItemLongUnpressedListener extends OnItemLongClickListener {
        void onItemLongUnpressed(RecyclerView.ViewHolder holder, View v);
    }
}
