/*
 * A RecyclerView view pool that keeps up to 100 recycled holders for the view type equal to the
 * photo_chooser_image_item layout id.
 */
package com.velvador.photostudio.controls.recycler

import androidx.recyclerview.widget.RecyclerView

import com.velvador.photostudiopro.R

internal class ExtendedRecycledViewPool : RecyclerView.RecycledViewPool() {
    init {
        setMaxRecycledViews(R.layout.photo_chooser_image_item, 100)
    }

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        super.putRecycledView(scrap)
    }
}
