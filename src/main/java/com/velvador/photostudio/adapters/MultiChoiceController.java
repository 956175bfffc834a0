/*
 * Tracks a multi-selection of RecyclerView items and rewires each bound holder's click target to
 * drive it. The adapter calls bindChoiceListeners on every bind, which swaps the holder's own
 * click and long-click listeners for wrappers and sets the checked state. It calls recycleHolder
 * on recycle, which puts the holder back as its own listener. A long click, or a tap when
 * processLongClick is set, adds an item and starts the selection. While anything is selected, taps
 * toggle items instead of reaching the holder, and every change is reported to the
 * OnMultiChoiceListener.
 */
package com.velvador.photostudio.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.controls.statedview.StatedView;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class MultiChoiceController<VH extends MultiChoiceController.MultiChoiceViewHolder> {

    /**
     * Set only when the given adapter is a GroupAdapter, otherwise null; clearSelection needs it
     * to map stored positions back to adapter positions.
     */
    public final GroupAdapter<VH> adapter;
    public final OnMultiChoiceListener listener;
    /**
     * Selected item positions in the order they were picked, as produced by resolveItemPosition. A
     * list passed to the constructor is used directly rather than copied, so the caller's list
     * sees every change.
     */
    public final ArrayList<Integer> selectedPositions;

    public MultiChoiceController(RecyclerView.Adapter<VH> adapter, OnMultiChoiceListener listener, ArrayList<Integer> intialSelection) {
        this.adapter = adapter instanceof GroupAdapter ? (GroupAdapter<VH>) adapter : null;
        this.listener = listener;
        this.selectedPositions = intialSelection != null ? intialSelection : new ArrayList<Integer>();
    }

    public static abstract class MultiChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final View clickTarget;
        public final StatedView stateView;

        /**
         * Until bindChoiceListeners replaces them, the click target has this holder as both
         * listeners; a null target takes the holder out of selection entirely.
         */
        public MultiChoiceViewHolder(View rootView, View clickTarget, StatedView stateView) {
            super(rootView);
            this.clickTarget = clickTarget;
            if (clickTarget != null) {
                clickTarget.setClickable(true);
                clickTarget.setOnClickListener(this);
                clickTarget.setOnLongClickListener(this);
            }
            this.stateView = stateView;
        }
        /**
         * Without a state view an item cannot show a checked state, so it counts as not
         * selectable; subclasses may override this.
         */
        public boolean isSelectable() {
            return stateView != null;
        }
    }

	/**
	 * With a GroupRecyclerViewAdapter, maps an adapter position to the item's position inside its
	 * group; with any other adapter the position comes back unchanged. NO_POSITION in, or a
	 * position with no group info, gives NO_POSITION.
	 */
	public static int resolveItemPosition(RecyclerView recyclerView, int adapterPosition) {
		if (adapterPosition == RecyclerView.NO_POSITION) {
			return RecyclerView.NO_POSITION;
		}
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		if (adapter instanceof GroupRecyclerViewAdapter) {
			GroupRecyclerViewAdapter.PositionInfo positionInfo = ((GroupRecyclerViewAdapter) adapter).findPositionInfo(adapterPosition);
			adapterPosition = positionInfo != null ? positionInfo.localPosition : RecyclerView.NO_POSITION;
		}
		return adapterPosition;
	}

	public void clearSelection(RecyclerView recyclerView) {
        // The copy is taken so the list can be emptied before notifying; the rebinds that follow
        // then read an empty selection and uncheck every item.
        final ArrayList<Integer> selection = (ArrayList<Integer>) selectedPositions.clone();
        selectedPositions.clear();

        if (recyclerView != null) {
            final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (this.adapter != null && adapter instanceof GroupRecyclerViewAdapter) {
                final GroupRecyclerViewAdapter groupAdapter = (GroupRecyclerViewAdapter) adapter;
                // Stored positions are group-local, so each is converted back to an adapter
                // position, and positions that no longer map are skipped.
                for (Integer position : selection) {
                    final int adapterPosition = groupAdapter.toAdapterPosition(this.adapter, position);
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        groupAdapter.notifyItemChanged(adapterPosition);
                    }
                }
            } else if (adapter != null){
                for (Integer item : selection) {
                    adapter.notifyItemChanged(item);
                }
            }
        }
	}

    /**
     * Must run on every bind, because it replaces the click target's listeners and sets the
     * checked state; recycleHolder undoes the listener swap.
     */
    public void bindChoiceListeners(final RecyclerView recyclerView, final VH holder, final int position, final boolean processLongClick) {
        if (holder.clickTarget == null) {
            return;
        }

        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (UtilsCommon.shouldSkipClick(v)) {
                    return false;
                }

                boolean result = false;
                // The adapter position is read at click time, not taken from the bind, so inserts
                // or moves made since binding are respected.
                final int adapterPosition = holder.getAdapterPosition();
                final int pos = resolveItemPosition(recyclerView, adapterPosition);
                if (pos != RecyclerView.NO_POSITION) {
                    // Long-clicking an already selected item changes nothing and returns false, so
                    // the event is not consumed.
                    if (selectedPositions.contains(pos)) {
                        //NOOP
                    } else {
                        if (holder.isSelectable()) {
                            selectedPositions.add(pos);
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyItemChanged(adapterPosition);
                            }

                            result = true;

                            // When the selection goes from empty to one item, onMultiChoiceStarted
                            // fires before onSelectionCountChanged.
                            if (selectedPositions.size() == 1) {
                                listener.onMultiChoiceStarted();
                            }

                            listener.onSelectionCountChanged(selectedPositions.size());
                        } else {
                            listener.onNotSelectable();
                        }
                    }
                }
                return result;
            }
        };

        holder.clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean clicked = false;
                // This count is read before any change is made; taps only toggle items while
                // something is already selected.
                final int selectionCount = selectedPositions.size();
                if (selectionCount > 0) {
                    int adapterPosition = holder.getAdapterPosition();
                    int pos = resolveItemPosition(recyclerView, adapterPosition);
                    if (pos != RecyclerView.NO_POSITION) {
                        if (holder.isSelectable()) {	//can change selection
                            // The boxing matters, since remove(int) would remove by index.
                            // Example: with selection [2, 5], a tap on 5 removes it and reports a
                            // count of 1; a tap on 7 instead adds it and reports 3.
                            if (selectedPositions.remove(Integer.valueOf(pos))) {
                                // selectionCount was read before removal, so 1 means the selection
                                // just became empty. Then only onMultiChoiceFinished is called, not
                                // onSelectionCountChanged(0).
                                if (selectionCount == 1) {
                                    listener.onMultiChoiceFinished();
                                } else {
                                    listener.onSelectionCountChanged(selectedPositions.size());
                                }
                            } else {
                                selectedPositions.add(pos);
                                listener.onSelectionCountChanged(selectedPositions.size());
                            }

                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyItemChanged(adapterPosition);
                            }
                        } else {
                            listener.onNotSelectable();
                        }

                        clicked = true;
                    }
                }

                // With no selection, or no position that resolves, a tap can start a selection
                // through the long-click path when processLongClick is set, and it still reaches
                // the holder's own onClick.
                if (clicked == false) {	//not handled
                    if (processLongClick) {
                        longClickListener.onLongClick(v);
                    }
                    holder.onClick(v);
                }
            }
        });
        holder.clickTarget.setOnLongClickListener(longClickListener);
        if (holder.stateView != null) {
            // The checked state is looked up by the position passed in, so callers must pass the
            // position in the same terms as the stored selection.
            final boolean checked = selectedPositions.contains(position);
            holder.stateView.setChecked(checked);
        }
    }

    /**
     * Restores the holder as its own listener and unchecks its state view, so a reused holder
     * carries no selection over from its old item.
     */
    public void recycleHolder(final VH holder) {
        if (holder.clickTarget != null) {
            holder.clickTarget.setOnClickListener(holder);
            holder.clickTarget.setOnLongClickListener(holder);
        }
        if (holder.stateView != null) {
            holder.stateView.setChecked(false);
        }
        if (holder instanceof RecycledView) {
            ((RecycledView) holder).recycle();
        }
    }

    public interface OnMultiChoiceListener {
        void onMultiChoiceStarted();
        void onMultiChoiceFinished();
        void onSelectionCountChanged(int count);
        void onNotSelectable();
    }
}
