/*
 * Interpolator that runs an animation backwards; input 0.25 gives 0.75.
 */
package com.velvador.photostudio.fragments

import android.view.animation.Interpolator

class ReverseInterpolator(fragment: PhotoMultiListFragment) : Interpolator {
    override fun getInterpolation(input: Float): Float {
        return 1.0f - input
    }
}
