/*
 * Base for sections of a grouped list that can sit inside a GroupRecyclerViewAdapter. Subclasses
 * supply a title, selectability and item lookup. The base routes change notifications. While group
 * is set, local positions are mapped to global ones through findPositionInfoForAdapter and the
 * group is notified. Otherwise the adapter notifies itself. When no position can be found, it
 * falls back to a full notifyDataSetChanged on the group.
 */
package com.velvador.photostudio.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.SelectableAdapter;

public abstract class GroupAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {
    /**
     * Assigned from outside; detachGroup sets it back to null.
     */
    public GroupRecyclerViewAdapter group;

    public abstract String getTitle();
    public abstract boolean isSelectable(int position);
    public abstract Object getItem(int position);

    /**
     * These lifecycle callbacks only forward to super and are final, so subclasses cannot override
     * them.
     */
    @Override
    public final boolean onFailedToRecycleView(VH holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public final void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public final void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Passing the same count twice takes the range-changed path when there are items, and does
     * nothing when there are none.
     */
    public void refreshAll() {
        final int itemCount = getItemCount();
        refreshRange(itemCount, itemCount);
    }

    public void refreshFrom(int oldItemCount) {
        refreshRange(oldItemCount, getItemCount());
    }

    /**
     * Equal non-zero counts notify a range change. Old 0 with new > 0 is an insertion. Any other
     * non-zero case is a full refresh. Examples: 3 to 3 changes 3 items, 0 to 2 inserts 2, 2 to 5
     * and 1 to 0 refresh everything, and 0 to 0 does nothing.
     */
    public void refreshRange(int oldItemCount, int newItemCount) {
        if (newItemCount > 0 && newItemCount == oldItemCount) {
            if (group != null) {
                // Local position 0 gives the global start of this section.
                final GroupRecyclerViewAdapter.PositionInfo pi = group.findPositionInfoForAdapter(this, 0);
                //noinspection ConstantConditions
                if (pi != null) {
                    group.notifyItemRangeChanged(pi.globalPosition, newItemCount);
                } else {
                    group.notifyDataSetChanged();
                }
            } else {
                notifyItemRangeChanged(0, newItemCount);
            }
            return;
        }
        if (newItemCount > 0 && oldItemCount == 0) {
            insertRange(0, newItemCount);
            return;
        }
        if (newItemCount != 0 || oldItemCount != 0) {
            if (group != null) {
                group.notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps the local index to its global position before notifying the group.
     */
    public void refreshItem(int index) {
        if (group != null) {
            final GroupRecyclerViewAdapter.PositionInfo pi = group.findPositionInfoForAdapter(this, index);
            //noinspection ConstantConditions
            if (pi != null) {
                group.notifyItemChanged(pi.globalPosition);
            } else {
                group.notifyDataSetChanged();
            }
        } else {
            notifyItemChanged(index);
        }
    }

    public void insertRange(int index, int itemCount) {
        if (group != null) {
            final GroupRecyclerViewAdapter.PositionInfo pi = group.findPositionInfoForAdapter(this, index);
            //noinspection ConstantConditions
            if (pi != null) {
                group.notifyItemRangeInserted(pi.globalPosition, itemCount);
            } else {
                group.notifyDataSetChanged();
            }
        } else {
            notifyItemRangeInserted(index, itemCount);
        }
    }

    /**
     * The argument is not used; any current group is cleared.
     */
    public void detachGroup(GroupRecyclerViewAdapter group) {
        this.group = null;
    }

    @Override
    public String toString() {
        // Gives, for example, "Tag(itemCount=3)".
        return getTitle() + "(itemCount=" + getItemCount() + ")";
    }
}
