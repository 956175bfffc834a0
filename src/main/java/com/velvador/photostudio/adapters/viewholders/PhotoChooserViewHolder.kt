/*
 * Shows a photo in a list that supports multiple choice, built from the default layout or a
 * caller's layout. Taps anywhere on the item go to an optional OnItemClickListener, and recycle()
 * clears that listener when the holder is reused.
 */
package com.velvador.photostudio.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velvador.photostudio.adapters.MultiChoiceController
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.controls.statedview.StatedView
import com.velvador.photostudiopro.R
import com.velvador.stickers.adapters.RecycledView

class PhotoChooserViewHolder : MultiChoiceController.MultiChoiceViewHolder, RecycledView {

    @JvmField
    var listener: OnItemClickListener? = null
    @JvmField
    val icon: ImageView = itemView.findViewById(android.R.id.icon)

    constructor(layoutInflater: LayoutInflater, parent: ViewGroup, layoutResId: Int) : this(layoutInflater.inflate(layoutResId, parent, false))

    constructor(layoutInflater: LayoutInflater, parent: ViewGroup) : this(layoutInflater.inflate(R.layout.photo_chooser_image_item, parent, false))

    /**
     * The same root view is passed three times; the safe cast gives null when the root is not a
     * StatedView.
     */
    private constructor(view : View) : super(view , view, view as? StatedView) {
        itemView.setOnClickListener(this)
    }

    override fun recycle() {
        listener = null
    }

    override fun onClick(v: View) {
        if (listener != null) {
            listener!!.onItemClick(this, v)
        }
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }
}
