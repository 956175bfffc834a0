/*
 * Adapter for the sticker header row, which is built on LayoutAdapter with the title layout and
 * the drawer toggle button as its click target. hamburgerMode picks the button icon: a hamburger
 * when true, a close icon when false.
 */
package com.velvador.photostudio.wastickers

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.adapters.groups.LayoutAdapter
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudiopro.R

class SNDStickersHeaderAdapter(
    context: Context,
    private val hamburgerMode: Boolean,
    listener: OnItemClickListener
) : LayoutAdapter(context, R.layout.snd_sticker_title_item, R.id.drawer_toggle_btn, listener) {

    companion object {
        private val TAG = KtUtils.getTag2(SNDStickersHeaderAdapter::class)
    }

    override fun getTitle(): String {
        return TAG
    }

    override fun onBindViewHolder(holder: LayoutAdapter.LayoutAdapterHolder, i: Int) {
        super.onBindViewHolder(holder, i)
        // The icon is set on every bind, so it follows the hamburgerMode chosen when the adapter
        // was created.
        holder.itemView.findViewById<ImageButton>(R.id.drawer_toggle_btn).setImageResource(
            if (hamburgerMode) R.drawable.ic_menu_hamburger_gray else R.drawable.ic_close_grey
        )
        // The sticker title is made visible only in close mode. In hamburger mode its visibility
        // is left as the layout sets it.
        if (!hamburgerMode) {
            holder.itemView.findViewById<View>(R.id.sticker_title).visibility = View.VISIBLE
        }
    }

}
