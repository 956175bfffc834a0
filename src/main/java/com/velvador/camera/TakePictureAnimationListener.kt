package com.velvador.camera

import android.animation.Animator
import android.widget.ImageView
import com.velvador.stickers.utils.SimpleAnimatorListener

/**
 * Fade-in of the last preview frame on a shutter press. When it runs to its end the frame stays
 * fully shown until the capture result hides it; the fragment drops its reference to the animator.
 */
class TakePictureAnimationListener(
    private val fragment: CameraFragment,
    private val imageView: ImageView
) : SimpleAnimatorListener() {

    private var canceled = false

    override fun onAnimationCancel(animation: Animator) {
        canceled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        if (fragment.fadeAnimator === animation) {
            fragment.fadeAnimator = null
        }
        if (!canceled) {
            imageView.imageAlpha = 255
        }
    }
}
