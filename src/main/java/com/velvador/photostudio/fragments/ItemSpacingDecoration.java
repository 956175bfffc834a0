/*
 * Item decoration that puts the full padding value on all four sides of every grid cell, so two
 * neighbouring cells end up twice the padding apart.
 */
package com.velvador.photostudio.fragments;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
	public final int padding;

	public ItemSpacingDecoration(SimilarResultFragment owner, int padding) {
		this.padding = padding;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		final int halfPadding = padding;
		outRect.set(halfPadding, halfPadding, halfPadding, halfPadding);
	}
}
