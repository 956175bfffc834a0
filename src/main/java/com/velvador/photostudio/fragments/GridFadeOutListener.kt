package com.velvador.photostudio.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import com.velvador.stickers.utils.UtilsCommon

/**
 * Hides the camera preview's overlay when its fade-out ends, unless the overlay was asked to show
 * again meanwhile.
 */
class GridFadeOutListener(private val fragment: PhotoChooserCameraPreviewFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (UtilsCommon.isDead(fragment) || fragment.overlayVisible == true) {
            return
        }
        fragment.overlayView.visibility = View.GONE
    }
}
