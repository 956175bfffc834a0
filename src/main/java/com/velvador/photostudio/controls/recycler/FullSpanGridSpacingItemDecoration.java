package com.velvador.photostudio.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing for a grid in which some positions span several columns (see
 * FullSpanGridLayoutManager). Columns are found from the layout manager's span lookup, so a full
 * span row does not shift the columns after it.
 * <p>
 * spacing is the gap between columns; with includeEdge the left and right edges get it too.
 * verticalSpacing is the gap between rows; with includeVerticalEdge the top of the first row and
 * the bottom of the last row get it too.
 */
public class FullSpanGridSpacingItemDecoration extends RecyclerView.ItemDecoration {
  public final int spanCount;
  public final int spacing;
  public final boolean includeEdge;
  public final int verticalSpacing;
  public final boolean includeVerticalEdge;

  public FullSpanGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int verticalSpacing, boolean includeVerticalEdge) {
    this.spanCount = spanCount;
    this.spacing = spacing;
    this.includeEdge = includeEdge;
    this.verticalSpacing = verticalSpacing;
    this.includeVerticalEdge = includeVerticalEdge;
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    if (position == RecyclerView.NO_POSITION) {
      outRect.set(0, 0, 0, 0);
      return;
    }
    applyItemOffsets(outRect, view, position, state.getItemCount(), parent);
  }

  /**
   * Sets the offsets of the item at the adapter position, in a list of itemCount items.
   */
  public void applyItemOffsets(Rect outRect, View view, int position, int itemCount, RecyclerView parent) {
    int spanIndex;
    int spanSize;
    int row;
    GridLayoutManager.SpanSizeLookup lookup = null;
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {
      lookup = ((GridLayoutManager) layoutManager).getSpanSizeLookup();
      spanIndex = lookup.getSpanIndex(position, spanCount);
      spanSize = Math.min(spanCount, lookup.getSpanSize(position));
      row = lookup.getSpanGroupIndex(position, spanCount);
    } else {
      spanIndex = position % spanCount;
      spanSize = 1;
      row = position / spanCount;
    }
    int spanEnd = spanIndex + spanSize;

    if (includeEdge) {
      // For 3 columns and spacing 30: left 30, 20, 10 and right 10, 20, 30; a full span item
      // gets 30 on both sides.
      outRect.left = spacing - spanIndex * spacing / spanCount;
      outRect.right = spanEnd * spacing / spanCount;
    } else {
      // For 3 columns and spacing 30: left 0, 10, 20 and right 20, 10, 0; a full span item gets
      // none.
      outRect.left = spanIndex * spacing / spanCount;
      outRect.right = spacing - spanEnd * spacing / spanCount;
    }

    outRect.top = (row > 0 || includeVerticalEdge) ? verticalSpacing : 0;
    outRect.bottom = 0;
    if (includeVerticalEdge && itemCount > 0) {
      int lastRow = lookup != null ? lookup.getSpanGroupIndex(itemCount - 1, spanCount) : (itemCount - 1) / spanCount;
      if (row == lastRow)
        outRect.bottom = verticalSpacing;
    }
  }
}
