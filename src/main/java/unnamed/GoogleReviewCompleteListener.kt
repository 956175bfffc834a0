/*
 * Handles the result of launching the in-app review flow. On success it records that the rate
 * prompt was shown and, for a FragmentActivity, starts review dialog detection on the main thread.
 * On failure it reports LaunchFail to analytics and to the callback. Any exception thrown here is
 * printed and reported instead of propagating.
 */
package unnamed

import android.app.Activity
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.velvador.photostudio.fragments.RateUsDialogFragment
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleReviewCompleteListener(
    private val activity: Activity,
    private val callback: RateUsDialogFragment.GoogleReviewStateCallback?
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        try {
            if (task.isSuccessful) {
                Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return true")
                RateUsDialogFragment.recordRatePrompt(activity)
                // A plain Activity has no lifecycleScope, so detection is skipped and the callback
                // gets no state from this path.
                if (activity is FragmentActivity) {
                    // Launched on the activity's lifecycle scope on the main dispatcher
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        RateUsDialogFragment.detectGoogleReviewDialog(activity, callback)
                    }
                }
                return
            }
            val state: RateUsDialogFragment.GoogleReviewState = RateUsDialogFragment.GoogleReviewState.LaunchFail
            AnalyticsEvent.logPleaseRate(activity, state)
            // The callback is optional; when it is null, only the analytics event records the
            // failure.
            callback?.onStateChanged(state)
            Log.i(RateUsDialogFragment.TAG, "launchReviewFlow() return false")
        } catch (ex: Throwable) {
            ex.printStackTrace()
            AnalyticsUtils.reportException(ex, activity)
        }
    }
}
