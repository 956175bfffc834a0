/*
 * Animation listener for showing the fab. When the show animation ends on a fragment that is still
 * alive, it chains a second animation, R.anim.fab_anim, on nextFab.
 */
package com.velvador.photostudio.fragments

import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon

class FabShowAnimationListener(private val fragment: PhotoMultiListFragment) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        if (UtilsCommon.isFragmentDead(fragment)) {
            return
        }
        fragment.nextFab.run {
            // A new Animation is loaded from the fragment's context every time this end callback
            // runs.
            val anim = AnimationUtils.loadAnimation(fragment.context, R.anim.fab_anim)
            startAnimation(anim)
        }
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
