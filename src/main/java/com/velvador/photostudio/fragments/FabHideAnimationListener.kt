/*
 * Animation listener for hiding the fab. When the animation ends on a fragment that is still
 * alive, it marks the fragment's fab as not visible and removes nextFab from layout with
 * View.GONE.
 */
package com.velvador.photostudio.fragments

import android.view.View
import android.view.animation.Animation

import com.velvador.stickers.utils.UtilsCommon

class FabHideAnimationListener(private val fragment: PhotoMultiListFragment) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        if (UtilsCommon.isFragmentDead(fragment)) {
            return
        }
        fragment.fabVisible = false
        fragment.nextFab.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
