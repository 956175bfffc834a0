/*
 * Works like the array callback but over nullable lists: null counts as empty, identity uses
 * areItemTheSame and unchanged contents mean equals returns true.
 */
package com.velvador.photostudio.diffutil

import androidx.recyclerview.widget.DiffUtil

open class ListDiffUtil<T: SameItem>(
    private val oldList: List<T>?,
    private val newList: List<T>?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList?.size ?: 0

    override fun getNewListSize(): Int = newList?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // The !! is safe only because DiffUtil never asks about positions when either size is
        // zero.
        return oldList!![oldItemPosition].areItemTheSame(newList!![newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList!![oldItemPosition] == newList!![newItemPosition]
    }
}
