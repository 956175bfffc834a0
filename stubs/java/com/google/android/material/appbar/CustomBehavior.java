/*
 * Stand-in for com.google.android.material.appbar.CustomBehavior, an app bar behaviour that
 * Material does not publish (the app's own modified copy was never served). Own code, written
 * from its callers: an AppBarLayout.Behavior that also knows a "middle position" between fully
 * expanded and collapsed (set by CollapsingCompositionLayout) and can move the app bar there.
 * Only the public AppBarLayout.Behavior API is used.
 */
package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CustomBehavior extends AppBarLayout.Behavior {

    private static final long MIDDLE_ANIMATION_DURATION = 300L;

    /**
     * Scroll distance in px from the fully expanded state to the middle position; 0 for none.
     */
    private int middlePosition;

    private ValueAnimator middleAnimator;

    public CustomBehavior() {
        super();
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    public void setMiddlePosition(int middlePosition) {
        this.middlePosition = middlePosition;
    }

    /**
     * True when the app bar is scrolled by nothing, that is fully expanded.
     */
    public boolean isExpanded() {
        return getTopAndBottomOffset() >= 0;
    }

    /**
     * True when the app bar is scrolled by its whole scroll range.
     */
    public boolean isCollapsed(AppBarLayout appBarLayout) {
        return appBarLayout != null && getTopAndBottomOffset() <= -appBarLayout.getTotalScrollRange();
    }

    /**
     * Animates the app bar to the middle position, kept within its scroll range. Each step lays
     * the app bar out again, so its offset listeners and the dependent views follow.
     */
    public void goMiddlePosition(CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout) {
        if (coordinatorLayout == null || appBarLayout == null) {
            return;
        }
        if (middleAnimator != null) {
            middleAnimator.cancel();
        }
        final int target = -Math.max(0, Math.min(middlePosition, appBarLayout.getTotalScrollRange()));
        final int current = getTopAndBottomOffset();
        if (current == target) {
            return;
        }
        middleAnimator = ValueAnimator.ofInt(current, target);
        middleAnimator.setDuration(MIDDLE_ANIMATION_DURATION);
        middleAnimator.addUpdateListener(animation -> {
            setTopAndBottomOffset((Integer) animation.getAnimatedValue());
            appBarLayout.requestLayout();
        });
        middleAnimator.start();
    }
}
