/*
 * Forwards DiffUtil update events for a GroupAdapter. If the adapter belongs to a group, moves,
 * removals and changes go to the group, with local positions translated to the group's global
 * positions. Otherwise they go to the adapter itself. When the group cannot resolve a position,
 * the event falls back to a full data-set refresh. Insertions go through insertRange instead.
 */
package com.velvador.photostudio.diffutil

import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.velvador.photostudio.adapters.groups.GroupAdapter

class GroupAdapterListUpdateCallback(
    private val adapter: GroupAdapter<out RecyclerView.ViewHolder>
) : ListUpdateCallback {

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        val group = adapter.group
        if (group != null) {
            val fromPositionInfo = group.findPositionInfoForAdapter(adapter, fromPosition)
            // Both ends must resolve. If either is null, the move cannot be expressed as a single
            // notification, so everything is refreshed.
            val toPositionInfo = group.findPositionInfoForAdapter(adapter, toPosition)
            if (fromPositionInfo != null && toPositionInfo != null) {
                group.notifyItemMoved(
                    fromPositionInfo.globalPosition,
                    toPositionInfo.globalPosition
                )
            } else {
                group.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onInserted(position: Int, count: Int) {
        // Unlike the other events, insertion never consults the group here.
        adapter.insertRange(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        val group = adapter.group
        if (group != null) {
            val positionInfo = group.findPositionInfoForAdapter(adapter, position)
            if (positionInfo != null) {
                // Only the start is translated and count is reused, which treats the adapter's
                // items as contiguous in the group. For example, local position 2 at global 7 with
                // count 3 notifies 7 to 9.
                group.notifyItemRangeRemoved(positionInfo.globalPosition, count)
            } else {
                group.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeRemoved(position, count)
        }
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        val group = adapter.group
        if (group != null) {
            val positionInfo = group.findPositionInfoForAdapter(adapter, position)
            if (positionInfo != null) {
                group.notifyItemRangeChanged(positionInfo.globalPosition, count, payload)
            } else {
                group.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeChanged(position, count, payload)
        }
    }
}
