/*
 * Works out a ShowOnLaunchReason for an activity on the IO dispatcher and hands it to a callback
 * once that activity is resumed. The IO step compares MainActivity.instanceId with the activity's
 * identity hash to detect a cold start, then clears the id. The reason is delivered at once if
 * already RESUMED, otherwise after suspending until it is.
 */
package com.velvador.photostudio.utils

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.models.config.ShowOnLaunchReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun interface ShowOnLaunchReasonCallback {

    fun onResult(reason: ShowOnLaunchReason)

    companion object {
        private val tag = KtUtils.getTag2(ShowOnLaunchReasonCallback::class)

        fun canOnLaunchStartAsync(
            activity: BaseActivity,
            checkColdStart: Boolean,
            callback: ShowOnLaunchReasonCallback
        ) {
            val lifecycle = activity.lifecycle
            activity.lifecycleScope.launch {
                val reason = withContext(Dispatchers.IO) {
                    val coldStart = if (checkColdStart) {
                        val coldStart = MainActivity.instanceId == System.identityHashCode(activity)
                        // Resetting the id to -1 makes the cold-start match one-shot: a later call
                        // for the same activity sees -1 and gets false.
                        MainActivity.instanceId = -1
                        coldStart
                    } else false
                    Log.d(tag, "canOnLaunchStart coldStart=$coldStart")
                    ShowOnLaunchReason.NO
                }
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    Log.d(tag, "callback.onResult resumed $reason")
                    callback.onResult(reason)
                } else {
                    // Suspends until RESUMED; if the lifecycle is destroyed first, the
                    // lifecycle-bound coroutine is cancelled and the callback is never called.
                    lifecycle.whenStateAtLeast(Lifecycle.State.RESUMED) {
                        Log.d(tag, "callback.onResult whenResumed $reason")
                        callback.onResult(reason)
                    }
                }
            }
        }
    }
}
