/*
 * When the Play Core version check fails, logs check_failed as the update-check result and, if a
 * callback was given, reports a false check result to it.
 */
package unnamed

import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.tasks.OnFailureListener
import com.velvador.photostudio.utils.AppVersionChecker
import com.velvador.photostudio.utils.analytics.AnalyticsEvent

class VersionCheckFailureListener(private val activity: AppCompatActivity, private val callback: AppVersionChecker.Callback?) : OnFailureListener
{

    override fun onFailure(e: Exception) {
        AnalyticsEvent.logAppUpdateCheckResult(activity, "check_failed", null)

        if (callback != null) {
            (callback as VersionCheckCallback).onCheckResult(false)
        }
    }
}
