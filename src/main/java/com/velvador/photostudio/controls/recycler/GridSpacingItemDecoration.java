package com.velvador.photostudio.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid, so every column keeps the same width. The first
 * headerNum positions get no offsets. With includeEdge the outer edges get the spacing too.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
  public final int spanCount;
  public final int spacing;
  public final boolean includeEdge;
  public final int headerNum;

  public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerNum) {
    this.spanCount = spanCount;
    this.spacing = spacing;
    this.includeEdge = includeEdge;
    this.headerNum = headerNum;
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view) - headerNum;
    if (position < 0) {
      outRect.set(0, 0, 0, 0);
      return;
    }

    int column = position % spanCount;
    if (includeEdge) {
      // For 3 columns and spacing 30: left 30, 20, 10 and right 10, 20, 30.
      outRect.left = spacing - column * spacing / spanCount;
      outRect.right = (column + 1) * spacing / spanCount;
      outRect.top = position < spanCount ? spacing : 0;
      outRect.bottom = spacing;
    } else {
      // For 3 columns and spacing 30: left 0, 10, 20 and right 20, 10, 0.
      outRect.left = column * spacing / spanCount;
      outRect.right = spacing - (column + 1) * spacing / spanCount;
      outRect.top = position >= spanCount ? spacing : 0;
      outRect.bottom = 0;
    }
  }
}
