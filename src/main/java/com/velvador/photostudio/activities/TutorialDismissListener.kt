/*
 * When the tutorial popup is dismissed, this clears the activity's reference to it, unless the
 * activity is finishing or destroyed.
 */
package com.velvador.photostudio.activities

import android.widget.PopupWindow
import com.velvador.stickers.utils.UtilsCommon

class TutorialDismissListener(private val activity: NewPhotoChooserActivity) : PopupWindow.OnDismissListener {
  override fun onDismiss() {
    if (UtilsCommon.isFinishingOrDestroyed(activity)) return
    activity.starTutorialPopup = null
  }

}
