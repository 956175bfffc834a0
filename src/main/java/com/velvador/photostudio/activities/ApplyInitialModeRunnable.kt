/*
 * Applies the chooser activity's initial mode when run, but does nothing once the activity is
 * finishing or destroyed.
 */
package com.velvador.photostudio.activities

import com.velvador.stickers.utils.UtilsCommon

class ApplyInitialModeRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
  override fun run() {
    if (UtilsCommon.isFinishingOrDestroyed(activity)) return
    activity.applyInitialMode()
  }

}
