/*
 * Extends StaggeredGridLayoutManager in three ways. It wraps the prefetch registry so that
 * negative pixel distances are set to zero and logged instead of passed on. It refuses requests to
 * scroll a child rectangle into view. If recycleOnDetach is set, it empties the list and the
 * recycler's caches when detached from the window. findMaxValue is a static helper that finds an
 * array's largest value.
 */
package com.velvador.photostudio.controls.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velvador.stickers.utils.UtilsCommon;

public class FixStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

  public static final String logTag = UtilsCommon.getTag(FixStaggeredGridLayoutManager.class.getSimpleName());

  /**
   * Set to true by ExtendedRecyclerView.setLayoutManager; false otherwise.
   */
  public boolean recycleOnDetach;

  /**
   * Returns -1 when UtilsCommon.isEmpty reports the array empty, or when every value is
   * Integer.MIN_VALUE. Example: {3, -1, 7} gives 7.
   */
  public static int findMaxValue(int[] array) {
    if (UtilsCommon.isEmpty(array)) {
      return -1;
    }
    int max = Integer.MIN_VALUE;
    for (int val : array) {
      if (val > max) {
        max = val;
      }
    }
    return max != Integer.MIN_VALUE ? max : -1;
  }

  public FixStaggeredGridLayoutManager(int spanCount, int orientation) {
    super(spanCount, orientation);
  }

  public FixStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state,
                                               LayoutPrefetchRegistry layoutPrefetchRegistry) {
    // Wrap the registry so that negative pixel distances are clamped instead of throwing
    if (prefetchRegistry == null || prefetchRegistry.delegate != layoutPrefetchRegistry) {
      prefetchRegistry = new LayoutPrefetchRegistryImpl(layoutPrefetchRegistry);
    }

    super.collectAdjacentPrefetchPositions(dx, dy, state, prefetchRegistry);
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);

    if (recycleOnDetach) {
      // After removing the views, recycler.clear drops the recycler's cached views as well.
      removeAndRecycleAllViews(recycler);
      recycler.clear();
    }
  }

  @Override
  public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                               boolean immediate) {
    // Returning false means the list does not scroll to reveal a child that asks to be shown, for
    // example when it gains focus.
    return false;
  }

  @Override
  public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                               boolean immediate, boolean focusedChildVisible) {
    return false;
  }

  public class LayoutPrefetchRegistryImpl implements RecyclerView.LayoutManager.LayoutPrefetchRegistry {

    public final LayoutPrefetchRegistry delegate;

    /**
     * Holds the registry that receives every position after its distance is checked.
     */
    public LayoutPrefetchRegistryImpl(LayoutPrefetchRegistry delegate) {
      super();
      this.delegate = delegate;
      Log.i(logTag, "LPRI created with " + delegate);
    }

    @Override
    public void addPosition(int layoutPosition, int pixelDistance) {
      // A negative distance is sent on as 0 and logged as an error.
      if (pixelDistance < 0) {
        pixelDistance = 0;
        Log.e("#2354", "java.lang.IllegalArgumentException: Pixel distance must be non-negative");
      }
      delegate.addPosition(layoutPosition, pixelDistance);
    }
  }

  /**
   * Cached wrapper; null until the first prefetch.
   */
  public LayoutPrefetchRegistryImpl prefetchRegistry;
}
