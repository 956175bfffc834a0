/*
 * Animator listener that snaps the given view back to zero vertical translation when an animation
 * ends or is cancelled, unless the owning activity is already finishing or destroyed.
 */
package com.velvador.photostudio.wastickers.activities;

import android.view.View;

import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.UtilsCommon;

public class ResetTranslationYListener extends SimpleAnimatorListener.EndOrCancelAnimatorListener {
    public final WANewStickersActivity activity;
    public final View view;

    public ResetTranslationYListener(WANewStickersActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onEndOrCancel(boolean b) {
        // The check leaves the views of a closing activity untouched.
        if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
            this.view.setTranslationY(0.0f);
        }

    }
}
