/*
 * Hides a view by setting it GONE once an animation ends, unless the owning ResultFragment has
 * become invalid by then; ResultFragment uses it only for fades to alpha 0.
 */
package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.view.View;

import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.UtilsCommon;

public class ResultFadeOutListener extends SimpleAnimatorListener {
    public final ResultFragment fragment;
    public final View view;

    public ResultFadeOutListener(ResultFragment resultFragment, View view) {
        this.fragment = resultFragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (UtilsCommon.isFragmentInvalid(this.fragment)) {
            return;
        }
        // Nothing happens if the fragment is no longer valid.
        this.view.setVisibility(View.GONE);
    }
}
