/*
 * Shows one constructor variant as a ForegroundImageView that is the whole item view, and passes
 * taps on it to an optional OnItemClickListener with this holder; recycle() drops the listener
 * until a new one is set.
 */
package com.velvador.photostudio.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.controls.ForegroundImageView
import com.velvador.photostudiopro.R
import com.velvador.stickers.adapters.RecycledView

class ConstructorVariantViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_constructor_variant, parent, false)), RecycledView, View.OnClickListener {
    @JvmField
    var listener: OnItemClickListener? = null
    @JvmField
    val imageView: ForegroundImageView = itemView as ForegroundImageView

    init {
        imageView.setOnClickListener(this)
    }

    override fun recycle() {
        listener = null
    }

    override fun onClick(v: View) {
        if (listener != null) {
            listener!!.onItemClick(this, v)
        }
    }

    companion object {
        const val DEFAULT_VIEW_TYPE = 0
    }
}
