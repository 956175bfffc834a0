/*
 * Base RecyclerView adapter that holds one selected position and keeps the checked state of rows
 * in step with it. It records the attached RecyclerView so it can report whether layout is being
 * computed and find on-screen holders. setSelectedPosition flips the checked state on visible
 * holders directly, without animation, and asks for a rebind of rows that are off screen.
 */
package com.velvador.photostudio.adapters;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.controls.statedview.StatedView;

public abstract class SelectableAdapter
		<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH>
		implements ComputingLayout
{

	public RecyclerView rv;
	/**
	 * -1 equals RecyclerView.NO_POSITION, meaning nothing is selected.
	 */
	public int selectedPosition = -1;
	/**
	 * Set to true on each real change of selection; this class never resets it.
	 */
	public boolean selectionDirty = false;

	public static void updateHolderChecked(
			@Nullable RecyclerView.ViewHolder holder,
			boolean checked)
	{
		if ( holder == null ) {
			return;
		}
		// A CheckedItemHolder sets its own state; otherwise a StatedView row is checked, and any
		// other holder is left as it is.
		if (holder instanceof GroupRecyclerViewAdapter.CheckedItemHolder) {
			((GroupRecyclerViewAdapter.CheckedItemHolder)holder).setChecked(checked);
		} else {
			View itemView = holder.itemView;
			if (itemView instanceof StatedView) {
				((StatedView)itemView).setChecked(checked);
			}
		}
	}

	@Override
	@CallSuper
	public void onAttachedToRecyclerView(
			@NonNull RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);

		rv = recyclerView;
	}

	@Override
	@CallSuper
	public void onDetachedFromRecyclerView(
			@NonNull RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);

		rv = null;
	}

	@Override
	public boolean isComputingLayout() {
		return rv != null && rv.isComputingLayout();
	}

	public void setSelectedPosition(int position) {
		int oldPosition = selectedPosition;
		if ( position == oldPosition ) {
			return;
		}
		selectionDirty = true;
		selectedPosition = position;

		// Without an attached RecyclerView only the fields change.
		if ( rv != null ) {
			// changing selection without animation
			if ( oldPosition != RecyclerView.NO_POSITION ) {
				RecyclerView.ViewHolder vh =
						rv.findViewHolderForAdapterPosition(oldPosition);
				if ( vh != null ) {
					updateHolderChecked(vh, false);
				} else if ( oldPosition < getItemCount() ){
					notifyItemChanged(oldPosition);
				}
			}
			if ( position != RecyclerView.NO_POSITION ) {
				RecyclerView.ViewHolder vh =
						rv.findViewHolderForAdapterPosition(position);
				if ( vh != null ) {
					updateHolderChecked(vh, true);
				} else if ( position < getItemCount() ){
					notifyItemChanged(position);
				}
			}
		}
	}
}
