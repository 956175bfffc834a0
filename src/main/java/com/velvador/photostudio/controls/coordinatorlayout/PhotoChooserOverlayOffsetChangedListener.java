package com.velvador.photostudio.controls.coordinatorlayout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.velvador.photostudio.controls.CollapsingView;
import com.velvador.photostudio.controls.ViewVisibilitySwitcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the photo chooser's app bar. As the large preview scrolls away, the small overlay
 * button (the preview's thumbnail in the toolbar) grows in over the last overlaySize pixels of the
 * scroll range, and the preview's badges are hidden once it is gone. Every offset is handed on to
 * offsetChangedListener, and the listener is told when the bar becomes expanded, collapsed or
 * neither.
 */
public class PhotoChooserOverlayOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    public interface OnStateChangeListener {
        void onStateChanged(State state);
    }

    public final Context context;
    public final boolean multiTemplate;

    /**
     * While false (e.g. in camera mode) the overlay button is kept hidden; states are still told.
     */
    public boolean enabled = true;
    /**
     * Side of the overlay button in pixels; 0 takes its measured height.
     */
    public int overlaySize;
    /**
     * Set when the overlay image failed to load: the overlay button is then kept hidden.
     */
    public AtomicBoolean loadFailed;
    public View overlayButton;
    public ImageView overlayImage;
    public View previewView;
    public List<CollapsingView> collapsingViews;
    public AppBarLayout appBarLayout;
    public CoordinatorLayout coordinatorLayout;
    public CollapsingToolbarLayout collapsingToolbarLayout;
    public int previewSideSize;
    /**
     * Swaps the overlay's direction: shown while expanded, shrinking away as the bar collapses.
     */
    public boolean inverted;
    public int toolbarHeight;
    /**
     * Added to the scrolled distance before the overlay progress is worked out.
     */
    public int extraOffset;
    public AppBarLayout.OnOffsetChangedListener offsetChangedListener;
    public ViewVisibilitySwitcher visibilitySwitcher;
    public OnStateChangeListener stateChangeListener;

    /**
     * Integer.MIN_VALUE until the first offset arrives.
     */
    public int lastOffset = Integer.MIN_VALUE;
    public State state;

    public PhotoChooserOverlayOffsetChangedListener(Context context, boolean multiTemplate) {
        this.context = context;
        this.multiTemplate = multiTemplate;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarLayout == null || verticalOffset == lastOffset)
            return;
        lastOffset = verticalOffset;

        if (offsetChangedListener != null)
            offsetChangedListener.onOffsetChanged(appBarLayout, verticalOffset);

        int range = appBarLayout.getTotalScrollRange();
        if (range <= 0 && collapsingToolbarLayout != null) {
            // Before the bar knows its range, the collapsing toolbar minus the pinned toolbar is
            // what can scroll away.
            range = collapsingToolbarLayout.getHeight() - toolbarHeight;
        }
        if (range <= 0)
            range = previewSideSize;

        int scrolled = extraOffset - verticalOffset;
        updateOverlay(scrolled, range);

        State newState = verticalOffset >= 0 ? State.EXPANDED : (range > 0 && -verticalOffset >= range) ? State.COLLAPSED : State.IDLE;
        if (newState != state) {
            state = newState;
            if (stateChangeListener != null)
                stateChangeListener.onStateChanged(newState);
        }
    }

    /**
     * Progress 0 leaves the overlay button hidden and 1 shows it at full size. For a range of
     * 1000 and an overlay of 200, it starts to grow at 800 and is full at 1000.
     */
    public final void updateOverlay(int scrolled, int range) {
        if (overlayButton == null)
            return;

        int size = overlaySize > 0 ? overlaySize : overlayButton.getHeight();
        float progress;
        if (size > 0) {
            progress = (scrolled - (range - size)) / (float) size;
        } else {
            progress = scrolled >= range ? 1f : 0f;
        }
        progress = Math.max(0f, Math.min(1f, progress));
        if (inverted)
            progress = 1f - progress;
        if (!enabled || (loadFailed != null && loadFailed.get()))
            progress = 0f;

        overlayButton.setScaleX(progress);
        overlayButton.setScaleY(progress);
        overlayButton.setAlpha(progress);

        if (collapsingViews != null) {
            // The badges belong to the large preview: once the overlay has fully taken over, they
            // are hidden.
            int visibility = progress >= 1f ? View.INVISIBLE : View.VISIBLE;
            for (CollapsingView view : collapsingViews) {
                if (view.view.getVisibility() != visibility)
                    view.view.setVisibility(visibility);
            }
        }
    }
}
