package com.velvador.photostudio.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * FullSpanGridSpacingItemDecoration whose row gaps are the vertical spacing times a proportion
 * (1 keeps them equal to it).
 */
public class FullSpanProportionalGridSpacingItemDecoration extends FullSpanGridSpacingItemDecoration {
  public final float proportion;

  public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int verticalSpacing, boolean includeVerticalEdge, float proportion) {
    super(spanCount, spacing, includeEdge, verticalSpacing, includeVerticalEdge);
    this.proportion = proportion;
  }

  @Override
  public void applyItemOffsets(Rect outRect, View view, int position, int itemCount, RecyclerView parent) {
    super.applyItemOffsets(outRect, view, position, itemCount, parent);
    outRect.top = Math.round(outRect.top * proportion);
    outRect.bottom = Math.round(outRect.bottom * proportion);
  }
}
