package com.velvador.photostudio.activities

import android.animation.ValueAnimator
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import com.velvador.stickers.utils.UtilsCommon

/**
 * Moves the navigation drawable between arrow and menu icon as the main screen's animator runs.
 */
class ToolbarAnimatorListener(private val activity: MainActivity, private val drawable: DrawerArrowDrawable) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return
        drawable.progress = animation.animatedValue as Float
    }
}
