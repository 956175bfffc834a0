/*
 * Shrinks and slides a title TextView and swaps a companion view's background as the parent
 * AppBarLayout collapses. The two views come from setRelativeView. A listener added on attach and
 * removed on detach does all the work, and it does nothing until both views are set.
 */
package com.velvador.photostudio.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class CollapsingDollToolbarLayout extends CollapsingToolbarLayout {

    public TextView relativeTextView;
    public View relativeView;
    public final int maxTranslationX = UtilsCommon.dpToPx(16);
    /**
     * Factor 2 raises progress to the fourth power, so the title barely moves at first. Half of
     * collapseDistance gives 0.0625, which is about 1 dp of shift and a scale near 0.98.
     */
    public final AccelerateInterpolator interpolator = new AccelerateInterpolator(2f);
    /**
     * Scroll distance over which the title effect completes. Deeper offsets are clamped to the
     * final state.
     */
    public final int collapseDistance = UtilsCommon.dpToPx(70);

    public CollapsingDollToolbarLayout(Context context) {
        super(context);
    }

    public CollapsingDollToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingDollToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRelativeView(TextView relativeTextView, View relativeView) {
        this.relativeTextView = relativeTextView;
        this.relativeView = relativeView;
    }

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (relativeTextView == null || relativeView == null) return;

            boolean collapsed = verticalOffset < 0;

            // The offset is 0 when expanded and negative while collapsing, so the ratio climbs
            // from 0 to the clamp at 1.
            float offsetRatio = Math.min(1, -(float) verticalOffset / collapseDistance);
            float interpolated = interpolator.getInterpolation(offsetRatio);

            int offsetX = (int) (maxTranslationX * interpolated);
            relativeTextView.setTranslationX(offsetX);
            float scale = 1f - 0.3f * interpolated;
            relativeTextView.setPivotX(0);
            // The pivot at the left edge and two thirds of the height keeps the shrinking text
            // anchored at its start.
            relativeTextView.setPivotY(2 * relativeTextView.getHeight() / 3);
            relativeTextView.setScaleX(scale);
            relativeTextView.setScaleY(scale);

            // The borderless background is used only once the bar has moved and lift-on-scroll is
            // off. Otherwise the circular one is used.
            relativeView.setBackgroundResource((collapsed && !appBarLayout.isLiftOnScroll()) ?
                    R.drawable.toolbar_btn_borderless_selector : R.drawable.toolbar_btn_circle_selector);
        }
    }

    public AppBarLayout.OnOffsetChangedListener offsetListener;

    @Override
    public void onAttachedToWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null) {
                offsetListener = new OffsetUpdateListener();
            }
            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }
}
