/*
 * A GridLayoutManager in which positions recorded by markFullSpan take every span of their row and
 * all other positions take one span. Marks live as keys in fullSpanPositions, which the span
 * lookup set in the constructor reads. Requests to scroll a child rectangle into view are refused,
 * and moveToPosition jumps straight to an item.
 */
package com.velvador.photostudio.controls.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class FullSpanGridLayoutManager extends GridLayoutManager {

  public FullSpanGridLayoutManager(Context context, int spanCount) {

    super(context, spanCount);
    setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Positions marked as full span take the whole row
        return fullSpanPositions.containsKey(position) ? FullSpanGridLayoutManager.this.getSpanCount() : 1;
      }
    });

  }

  @SuppressLint("UseSparseArrays")
  public HashMap<Integer, Rect> fullSpanPositions = new HashMap<>(2);

  /**
   * Marking a position twice leaves the same single key.
   */
  public final void markFullSpan(int position) {
    fullSpanPositions.put(position, null);
  }

  @Override
  public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                               boolean immediate) {
    // Returning false keeps the grid from scrolling when a child, for example a focused one, asks
    // to be shown.
    return false;
  }

  @Override
  public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                               boolean immediate, boolean focusedChildVisible) {
    return false;
  }

  public boolean isFullSpan(int position) {
    return fullSpanPositions.containsKey(position);
  }

  /** Brings the item at position to the top of the grid. */
  public void moveToPosition(int position) {
    // An offset of 0 puts the item's start edge at the list's start padding, and the jump is
    // immediate rather than animated.
    scrollToPositionWithOffset(position, 0);
  }

}
