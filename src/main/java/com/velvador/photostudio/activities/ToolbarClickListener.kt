package com.velvador.photostudio.activities

import android.view.View
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon

/**
 * The main screen's navigation button. While its drawable shows the menu icon (progress 0) a click
 * opens the side drawer; while it shows the arrow a click goes back.
 */
class ToolbarClickListener(private val activity: MainActivity, private val drawable: DrawerArrowDrawable) : View.OnClickListener {
    override fun onClick(v: View) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return
        val drawerWrapper = activity.drawerWrapper
        if (drawable.progress == 0f && drawerWrapper != null) {
            drawerWrapper.openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar)
        } else {
            activity.handleBack(true)
        }
    }
}
