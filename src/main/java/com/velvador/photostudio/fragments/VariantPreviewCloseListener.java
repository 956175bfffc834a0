/*
 * Ends a long-press preview: when the shrink animation ends or is cancelled, it hides the preview
 * container and puts the card back to no translation and unit scale, so the next zoom starts from
 * rest. It does nothing once the fragment is unavailable. The fragment also calls hideAndReset
 * directly when the views cannot be measured.
 */
package com.velvador.photostudio.fragments;

import android.animation.Animator;
import android.view.View;

import com.velvador.stickers.utils.SimpleAnimatorListener;
import com.velvador.stickers.utils.UtilsCommon;

public class VariantPreviewCloseListener extends SimpleAnimatorListener {

    public final ProcessingVariantDialogFragment fragment;
    public final View previewContainer;
    public final View previewCardView;

    public VariantPreviewCloseListener(ProcessingVariantDialogFragment fragment, View previewContainer,
                                               View previewCardView) {
        super();
        this.fragment = fragment;
        this.previewContainer = previewContainer;
        this.previewCardView = previewCardView;
    }

    public void hideAndReset() {
        if (UtilsCommon.isFragmentUnavailable(fragment)) {
            return;
        }
        // INVISIBLE hides the preview but keeps its layout space.
        previewContainer.setVisibility(View.INVISIBLE);
        final View v = previewCardView;
        // clearAnimation stops only view Animations. The transform values are then reset
        // explicitly.
        v.clearAnimation();
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.setScaleX(1);
        v.setScaleY(1);

    }

    @Override // com.velvador.stickers.utils.SimpleAnimatorListener
    public void onAnimationCancel(Animator animator) {
        hideAndReset();
    }

    @Override // com.velvador.stickers.utils.SimpleAnimatorListener
    public void onAnimationEnd(Animator animator) {
        hideAndReset();
    }
}
