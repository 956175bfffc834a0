/*
 * Handles the result of a review-flow request. On failure it logs the RequestFail state to
 * analytics, notifies the optional callback and writes a log line. On success it launches the
 * review flow with the returned ReviewInfo and gives its completion to
 * GoogleReviewCompleteListener. Any Throwable is printed and reported rather than propagated.
 */
package unnamed

import android.app.Activity
import android.util.Log
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.velvador.photostudio.fragments.RateUsDialogFragment
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils

class ReviewRequestListener(
    val activity: Activity,
    val callback: RateUsDialogFragment.GoogleReviewStateCallback?,
    val manager: ReviewManager
) : OnCompleteListener<ReviewInfo> {

    override fun onComplete(task: Task<ReviewInfo>) {
        try {
            if (!task.isSuccessful) {
                // There was some problem, log or handle the error code.
                RateUsDialogFragment.GoogleReviewState.RequestFail.apply {
                    AnalyticsEvent.logGoogleReviewState(activity, this)
                    callback?.onStateChanged(this)
                    Log.i(RateUsDialogFragment.TAG, "requestReviewFlow() return false")
                }
            } else {
                Log.i(RateUsDialogFragment.TAG, "requestReviewFlow() return true")
                // task.result is read only on this success branch. The surrounding catch also
                // covers anything launchReviewFlow throws.
                manager.launchReviewFlow(activity, task.result)
                    .addOnCompleteListener(GoogleReviewCompleteListener(activity, callback))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.reportException(e, activity)
        }
    }
}
