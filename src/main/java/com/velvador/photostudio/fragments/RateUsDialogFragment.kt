/*
 * Shows an in-app "rate us" dialog and helps with the Play Store page and the Google Play in-app
 * review flow. A positive tap logs analytics, opens the store page and records in the activity's
 * preferences that a rate prompt happened for the current version code, along with the time.
 * showGooglePlayReview asks ReviewManager for a review flow and passes the result to a
 * ReviewRequestListener. detectGoogleReviewDialog then guesses from the activity lifecycle whether
 * the review sheet really appeared, and reports the resulting GoogleReviewState to analytics and
 * to the callback. The fragment also acts as the click listener for its own dialog buttons.
 */
package com.velvador.photostudio.fragments

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewManagerFactory
import com.velvador.photostudio.BuildConfig
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import unnamed.StringUtils
import unnamed.ReviewRequestListener

class RateUsDialogFragment : BaseDialogFragment(),
    DialogInterface.OnClickListener {

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(RateUsDialogFragment::class)

        /**
         * The prompt is recorded only after startActivity returns; if no store app can take the
         * intent, an error is shown and nothing is saved.
         */
        fun openStorePage(activity: Activity) {
            try {
                activity.startActivity(
                    BuildConfig.market.getMarketIntent(
                        activity,
                        activity.packageName,
                        "result", "rate_us_dialog"
                    )
                )
                recordRatePrompt(activity)
            } catch (e: ActivityNotFoundException) {
                AppHelpers.showError(activity, TAG, e)
            }
        }

        /**
         * Keys the record on TAG with the version code as its value, in preferences private to
         * this activity.
         */
        fun recordRatePrompt(activity: Activity) {
            val ver = getVersionCode(activity)
            val pref: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
            // Writes only when no value is stored or the stored version differs, so last_rate_time
            // keeps the first prompt time for each version; for example, stored 41 with current 42
            // writes, and stored 42 with current 42 does not.
            if (!(pref.contains(TAG) && pref.getInt(TAG, 0) == ver)) {
                pref.edit().putInt(TAG, ver)
                    .putLong("last_rate_time", System.currentTimeMillis())
                    .apply()
            }
        }

        fun showGooglePlayReview(
            activity: Activity,
            callback: GoogleReviewStateCallback?,
        ) {
            Log.i(TAG, "try to show Google Play dialog")
            try {
                // Uses the application context when there is one, so the manager does not hold on
                // to the activity.
                val appContext = activity.applicationContext ?: activity
                val manager = ReviewManagerFactory.create(appContext)
                val request = manager.requestReviewFlow()
                // The outcome of the review request is handled only inside this listener.
                request.addOnCompleteListener(
                    ReviewRequestListener(
                        activity,
                        callback,
                        manager
                    )
                )
            } catch (e: Throwable) {
                // Any failure while setting up the flow is logged and reported rather than
                // rethrown, and the callback is not called on this path.
                e.printStackTrace()
                AnalyticsUtils.reportException(e, activity)
            }
        }

        suspend fun detectGoogleReviewDialog(
            activity: FragmentActivity,
            callback: GoogleReviewStateCallback?,
        ) {
            // Samples the activity state; the review dialog covering it keeps it out of RESUMED
            val test = IntArray(12)
            // Twelve samples 333 ms apart cover about four seconds.
            for (i in test.indices) {
                delay(333)
                // A destroyed or resumed activity counts as LaunchOk, because nothing is covering
                // it.
                test[i] = if (UtilsCommon.isDestroyed(activity) ||
                    activity.lifecycle.currentState == Lifecycle.State.RESUMED
                ) {
                    GoogleReviewState.LaunchOk.ordinal
                } else {
                    GoogleReviewState.Show.ordinal
                }
            }
            Log.i(TAG, "GoogleReview ${test.contentToString()}")
            val state: GoogleReviewState =
                if (test.contains(GoogleReviewState.LaunchOk.ordinal)) {
                    GoogleReviewState.LaunchOk
                } else {
                    GoogleReviewState.Show
                }
            Log.i(
                TAG,
                "GoogleReview ${
                    if (state == GoogleReviewState.Show) {
                        "is shown"
                    } else {
                        "not shown"
                    }
                }"
            )
            AnalyticsEvent.logPleaseRate(activity, state)
            callback?.onStateChanged(state)
        }

        val sevenDaysMillis = TimeUnit.DAYS.toMillis(7L)
        val threeDaysMillis = TimeUnit.DAYS.toMillis(3L)
        val fourteenDaysMillis = TimeUnit.DAYS.toMillis(14L)

        /**
         * Volatile so that writes from one thread are seen by readers on others.
         */
        @Volatile
        var reviewPromptVersion = 0

        /**
         * Returns 0 when the package info cannot be read, so recordRatePrompt then stores and
         * compares against 0.
         */
        fun getVersionCode(context: Context): Int {
            return try {
                val pInfo =
                    context.packageManager.getPackageInfo(context.packageName, 0)
                pInfo.versionCode
            } catch (e: Throwable) {
                Log.e(TAG, "show", e)
                0
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling with back or by touching outside closes the hosting activity too, not only
        // the dialog.
        activity?.finish()
    }

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // A late click after the fragment is destroyed is ignored, because requireActivity would
        // throw.
        if (UtilsCommon.isFragmentDestroyed(this)) {
            return
        }
        val activity: Activity = requireActivity()
        // Every button other than positive, the negative one included, is logged as "skip".
        val buttonName = if (i == DialogInterface.BUTTON_POSITIVE) "accept" else "skip"
        AnalyticsWrapper.getAnalyticManager(activity).run {
            sendEvent(
                "please_rate",
                StringUtils.buildParams("buttonName", buttonName, "dialogNativeOrCustom", "custom").params,
                false
            )
        }
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Opens the store before dismissing, while the activity is still reachable.
                openStorePage(activity)
                dismissAllowingStateLoss()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                dismissAllowingStateLoss()
            }
            else -> {}
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: AlertDialog =
            MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(
                    OnAnalyticsBackKeyListener(this)
                )
                .setTitle(R.string.rate_us_title)
                .setMessage(Utils.getStringWithAppName(resources, R.string.rate_us_text))
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this)
                .create()
        return dialog
    }

    /**
     * detectGoogleReviewDialog stores and logs ordinals, so reordering these entries changes the
     * logged numbers.
     */
    enum class GoogleReviewState {
        RequestFail,
        LaunchFail,
        LaunchOk,
        Show
    }

    /**
     * Receives the state worked out by detectGoogleReviewDialog.
     */
    interface GoogleReviewStateCallback {
        fun onStateChanged(state: GoogleReviewState)
    }
}
