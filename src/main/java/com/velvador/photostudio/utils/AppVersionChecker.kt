package com.velvador.photostudio.utils

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.BlockedVersionActivity
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import unnamed.UpdateFlowListener
import unnamed.VersionCheckFailureListener

/**
 * Kicks off Play in-app update checks and sends blocked app versions to a dedicated screen.
 */
class AppVersionChecker {

    companion object {

        private val TAG = KtUtils.getTag2(AppVersionChecker::class)
        const val versionCode = 674

        fun checkForUpdate(activity: AppCompatActivity, updateType: Int, listener: Callback?) {

            val manager = AppUpdateManagerFactory.create(activity)

            val appUpdateInfoTask = manager.appUpdateInfo

            // Sent on every call, before the update info task has finished.
            AnalyticsWrapper.getAnalyticManager(activity).sendEvent(
                "app_update_check",
                EventParams.builder().build(),
                false
            )

            appUpdateInfoTask.addOnFailureListener(VersionCheckFailureListener(activity, listener))

            appUpdateInfoTask.addOnSuccessListener(UpdateFlowListener(manager, activity, updateType, listener))
        }

        var updateChecked = false

        // check if current version in blocked, then do redirection to blocked version warning info activity
        fun redirectIfBlocked(activity: BaseActivity): Boolean {
            return if (Settings.isBlockedVersionCode(activity)) {
                val intent = Intent(activity, BlockedVersionActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the current task, so the blocked screen
                // is left with nothing behind it.
                intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    .or(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                // True tells the caller that a redirect was started.
                true
            } else {
                false
            }
        }
    }

    interface Callback

}
