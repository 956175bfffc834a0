/*
 * One-shot layout callback: on the first global layout pass it applies the chooser's initial mode,
 * then unregisters itself from the observer it was given.
 */
package com.velvador.photostudio.activities

import android.view.ViewTreeObserver
import com.velvador.photostudio.utils.AppHelpers

class ChooserGlobalLayoutListener(private val activity: NewPhotoChooserActivity, private val observer: ViewTreeObserver) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    activity.applyInitialMode()
    // appBarLayout must be non-null here or the !! throws; removing the listener stops later
    // layout passes from reapplying the mode.
    AppHelpers.removeOnGlobalLayoutListener(activity.appBarLayout!!, observer, this)
  }

}
