/*
 * Animator listener that sets its view to GONE when the animation ends or is cancelled, so the
 * view ends hidden either way.
 */
package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.view.View;

import com.velvador.stickers.utils.SimpleAnimatorListener;

public class NeuroPortraitHideViewListener extends SimpleAnimatorListener {
    public final View view;

    public NeuroPortraitHideViewListener(NeuroPortraitLayoutViewFragment fragment, View view) {
        this.view = view;
    }

    public void onAnimationEnd(Animator animation) {
        this.view.setVisibility(View.GONE);
    }

    public void onAnimationCancel(Animator animation) {
        this.view.setVisibility(View.GONE);
    }
}
