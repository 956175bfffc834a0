/*
 * Applies the chooser's initial mode when its transition ends or is cancelled, provided the app
 * bar exists and lazy init is still pending, then detaches itself from the transition.
 */
package com.velvador.photostudio.activities

import android.transition.Transition

class ChooserTransitionListener(private val activity: NewPhotoChooserActivity) : Transition.TransitionListener {
  override fun onTransitionEnd(transition: Transition) {
    if (activity.appBarLayout != null && activity.lazyInitRunnable != null)
      activity.applyInitialMode()
    // Removing the listener stops a reused transition from calling back into this activity again.
    transition.removeListener(this)
  }

  override fun onTransitionCancel(transition: Transition) {
    if (activity.appBarLayout != null && activity.lazyInitRunnable != null) {
      activity.applyInitialMode()
    }
    transition.removeListener(this)
  }

  override fun onTransitionStart(transition: Transition) {}
  override fun onTransitionPause(transition: Transition) {}
  override fun onTransitionResume(transition: Transition) {}
}
