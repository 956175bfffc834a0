/*
 * Diffs two nullable long arrays by value; a null array counts as empty.
 */
package com.velvador.photostudio.diffutil

import androidx.recyclerview.widget.DiffUtil

class LongDiffUtil(
    private val oldArray: LongArray?,
    private val newArray: LongArray?
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldArray?.size ?: 0

    override fun getNewListSize(): Int = newArray?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldArray!![oldItemPosition] == newArray!![newItemPosition]
    }

    /**
     * Identity is the whole value, so items matched by areItemsTheSame can never have changed.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
}
