/*
 * Shows a single placeholder row, built by LayoutAdapter from a fixed layout, and stretches it to
 * the RecyclerView's height minus bottomOffset. The height is taken on the first bind at which rv
 * is available and is then cached for the adapter's lifetime. Recycling puts the row back to
 * WRAP_CONTENT so the view can be reused at its natural size.
 */
package com.velvador.photostudio.adapters.groups

import android.content.Context
import android.view.ViewGroup
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudiopro.R

class OverscrollAdapter(
    context: Context,
    private val bottomOffset: Int
) : LayoutAdapter(context, R.layout.photo_chooser_placeholder_item, null) {

    private var cachedHeight: Int? = null

    override fun getTitle(): String {
        return TAG
    }

    override fun onBindViewHolder(holder: LayoutAdapterHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Example: rv height 1200 and bottomOffset 200 give 1000, which is cached, so later size
        // changes of rv are not picked up. While rv is null nothing is cached and the height is
        // left untouched.
        val height = (cachedHeight ?: rv?.let{ it.height - bottomOffset }?.also {
            cachedHeight = it
        })
        if (height != null) {
            val itemView = holder.itemView
            val layoutParams = itemView.layoutParams
            // Assigning layoutParams requests a new layout, so this is skipped when the height
            // already matches.
            if (layoutParams != null && layoutParams.height != height) {
                layoutParams.height = height
                itemView.layoutParams = layoutParams
            }
        }
    }

    override fun onViewRecycled(holder: LayoutAdapterHolder) {
        super.onViewRecycled(holder)
        val viewRecycled = holder.itemView
        val layoutParams = viewRecycled.layoutParams
        if (layoutParams != null && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            viewRecycled.layoutParams = layoutParams
        }
        holder.recycle()
    }

    companion object {
        private val TAG = KtUtils.getTag2(OverscrollAdapter::class)
    }

}
