/*
 * Stand-in for com.android.mail.ui.TwoPaneLayout, a layout with a drawer pane from the AOSP mail
 * app, which is not served on Maven Central. Own code, a small working replacement with only what
 * the app calls: the first child is the drawer pane, the second the content. The closed drawer
 * shows a strip of COLLAPSED_WIDTH_DP at the left edge and the open drawer slides out over the
 * content to its full width. openDrawer(boolean) opens the drawer (animated or not), isDrawerOpen() tells whether it
 * is open, and the DrawerListener gets the open progress from 0 (closed) to 1 (open). A tap on the
 * content while the drawer is open closes it.
 */
package com.android.mail.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TwoPaneLayout extends FrameLayout {

    public interface DrawerListener {
        /** Open progress: 0 closed, 1 open. */
        void onDrawerProgress(float progress);
    }

    private static final int COLLAPSED_WIDTH_DP = 72;
    private static final long ANIMATION_DURATION = 250L;

    private final int collapsedWidth;
    private float progress;
    private boolean open;
    private ValueAnimator animator;
    private DrawerListener drawerListener;

    public TwoPaneLayout(Context context) {
        this(context, null);
    }

    public TwoPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        collapsedWidth = Math.round(COLLAPSED_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.drawerListener = listener;
        if (listener != null) {
            listener.onDrawerProgress(progress);
        }
    }

    /** Opens the drawer; with animate false it jumps to the open state. */
    public void openDrawer(boolean animate) {
        moveTo(true, animate);
    }

    /** True when the drawer is open (or opening). */
    public boolean isDrawerOpen() {
        return open;
    }

    private View drawerView;
    private View contentView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        drawerView = getChildCount() > 0 ? getChildAt(0) : null;
        contentView = getChildCount() > 1 ? getChildAt(1) : null;
        if (drawerView != null) {
            // the drawer is drawn over the content
            drawerView.bringToFront();
        }
    }

    private View getDrawer() {
        return drawerView;
    }

    private View getContent() {
        return contentView;
    }

    private void moveTo(boolean toOpen, boolean animate) {
        open = toOpen;
        float target = toOpen ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate || !isLaidOut()) {
            setProgress(target);
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(a -> setProgress((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void setProgress(float value) {
        progress = value;
        applyProgress();
        if (drawerListener != null) {
            drawerListener.onDrawerProgress(progress);
        }
    }

    private void applyProgress() {
        View drawer = getDrawer();
        if (drawer == null) return;
        int hidden = Math.max(0, drawer.getWidth() - collapsedWidth);
        drawer.setTranslationX(-hidden * (1f - progress));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = getContent();
        if (content != null && content.getLeft() < collapsedWidth) {
            // the content starts right of the collapsed strip
            content.layout(collapsedWidth, content.getTop(), content.getRight(), content.getBottom());
        }
        applyProgress();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = getDrawer();
        if (open && drawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() > drawer.getX() + drawer.getWidth()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (open && event.getActionMasked() == MotionEvent.ACTION_UP) {
            moveTo(false, true);
            return true;
        }
        return open || super.onTouchEvent(event);
    }
}
