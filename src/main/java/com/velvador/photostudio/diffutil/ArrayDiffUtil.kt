/*
 * Adapts two nullable arrays to DiffUtil: a null array counts as size zero, item identity comes
 * from areItemTheSame, and unchanged contents mean equals returns true.
 */
package com.velvador.photostudio.diffutil

import androidx.recyclerview.widget.DiffUtil

class ArrayDiffUtil<T : SameItem>(
    private val oldItems: Array<T>?,
    private val newItems: Array<T>?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems?.size ?: 0

    override fun getNewListSize(): Int = newItems?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // The !! is only reached when both sizes are positive, because DiffUtil asks only about
        // in-range positions.
        return oldItems!![oldItemPosition].areItemTheSame(newItems!![newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems!![oldItemPosition] == newItems!![newItemPosition]
    }
}
