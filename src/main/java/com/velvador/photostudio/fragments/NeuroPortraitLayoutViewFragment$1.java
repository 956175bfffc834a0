package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.view.View;

import com.velvador.stickers.utils.SimpleAnimatorListener;

/**
 * Hides the view whether the animation ends or is canceled, so a canceled animation does not leave
 * it visible.
 */
public class NeuroPortraitLayoutViewFragment$1 extends SimpleAnimatorListener {
    public final View val$view;

    public NeuroPortraitLayoutViewFragment$1(NeuroPortraitLayoutViewFragment this$0, View view) {
        this.val$view = view;
    }

    public void onAnimationEnd(Animator animation) {
        this.val$view.setVisibility(View.GONE);
    }

    public void onAnimationCancel(Animator animation) {
        this.val$view.setVisibility(View.GONE);
    }
}
