/*
 * Scroll listener that collapses the owner's preview as soon as the user starts dragging the grid;
 * settling and idle states are ignored.
 */
package com.velvador.photostudio.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.stickers.utils.UtilsCommon;

public class ScrollCollapseListener extends RecyclerView.OnScrollListener {
	public final SimilarResultFragment owner;

	public ScrollCollapseListener(SimilarResultFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !UtilsCommon.isFragmentGone(owner)) {
			owner.setPreviewCollapsed(true);
		}
	}
}
