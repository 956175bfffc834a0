/*
 * Adapts CoordinatorLayout nested-scroll callbacks for a child view into three abstract vertical
 * hooks, each given a direction of 1 or -1. Only nested scrolls with a vertical axis are accepted.
 * Pre-scroll deltas add up in totalPreScrollY, which resets whenever dy changes sign, and the
 * pre-scroll hook fires only once that running total reaches touchSlop. Deltas the scrolling
 * target left unconsumed set totalScrollY and scrollDirection before the scroll hook runs. A fling
 * writes preScrollDirection from its velocity before calling the fling hook, so fling and
 * pre-scroll share that field.
 */
package com.velvador.photostudio.controls.coordinatorlayout;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

  /**
   * Holds the latest nonzero dyUnconsumed, because onNestedScroll resets it to 0 before adding; a
   * zero delta leaves the previous value in place.
   */
  public int totalScrollY = 0;
  /**
   * Running sum of pre-scroll dy since the last change of sign, compared against touchSlop.
   */
  public int totalPreScrollY = 0;
  public int scrollDirection = 0;
  public int preScrollDirection = 0;
  /**
   * Pixel threshold of 2 used by the no-argument constructor; the XML constructor replaces it with
   * the platform's scaled touch slop.
   */
  public int touchSlop = 2;

  public VerticalScrollingBehavior() {
  }

  public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target,
                                     int axes) {
    // Returning false here means CoordinatorLayout sends this behavior no further callbacks for
    // that nested scroll, so horizontal-only scrolls never reach the hooks below.
    return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
    return super.onApplyWindowInsets(coordinatorLayout, child, insets);
  }

  @Override
  public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY,
                               boolean consumed) {
    super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    // 1 for a positive (upward) fling, -1 otherwise
    preScrollDirection = velocityY > 0 ? 1 : -1;
    return onVerticalFling(coordinatorLayout, child, target, velocityX, velocityY, preScrollDirection);
  }

  @Override
  public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
    return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    // Example: totalPreScrollY is -5 and dy is 3, so the total resets to 0 with direction 1,
    // becomes 3, and with a slop of 2 the hook fires. A dy of 0 matches neither branch and leaves
    // the direction as it was.
    if (dy > 0 && totalPreScrollY <= 0) {
      totalPreScrollY = 0;
      preScrollDirection = 1;
    } else if (dy < 0 && totalPreScrollY >= 0) {
      totalPreScrollY = 0;
      preScrollDirection = -1;
    }
    totalPreScrollY += dy;
    // The subclass receives the consumed array and can claim part of dx or dy before the target
    // scrolls.
    if (Math.abs(totalPreScrollY) >= touchSlop) {
      onVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, preScrollDirection);
    }
  }

  @Override
  public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed,
                             int dxUnconsumed, int dyUnconsumed) {
    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    // Any nonzero unconsumed delta restarts the total, so the total never spans more than one
    // callback.
    if (dyUnconsumed > 0) {
      totalScrollY = 0;
      scrollDirection = 1;
    } else if (dyUnconsumed < 0) {
      totalScrollY = 0;
      scrollDirection = -1;
    }

    totalScrollY += dyUnconsumed;
    // The hook gets dyConsumed, the part the target did scroll, while totalScrollY carries the
    // unconsumed part.
    onVerticalScroll(coordinatorLayout, child, scrollDirection, dyConsumed, totalScrollY);
  }

  @Override
  public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
    super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes);
  }

  @Override
  public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
    return super.onSaveInstanceState(parent, child);
  }

  @Override
  public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
    super.onStopNestedScroll(coordinatorLayout, child, target);
  }

  /**
   * Called only after the pre-scroll total passes touchSlop; direction is 1 for positive dy and -1
   * for negative.
   */
  public abstract void onVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                                           int[] consumed,
                                           int scrollDirection);

  public abstract void onVerticalScroll(CoordinatorLayout coordinatorLayout, V child, int scrollDirection, int dyConsumed,
                                        int totalScrollY);

  /**
   * The returned value becomes the result of onNestedFling.
   */
  public abstract boolean onVerticalFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                          float velocityY, int scrollDirection);

}
