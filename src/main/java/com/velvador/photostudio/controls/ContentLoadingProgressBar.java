/*
 * Progress bar exposing two runnables that show or hide it when run. Pending runs of either
 * runnable are removed whenever the bar is attached to or detached from a window, so an earlier
 * post does not fire across that change.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ContentLoadingProgressBar extends ProgressBar {

    public ContentLoadingProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            System.currentTimeMillis();
            // Makes the bar visible when the runnable runs.
            setVisibility(VISIBLE);
        }
    };

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // GONE also gives up the bar's layout space.
            setVisibility(GONE);
        }
    };
}
