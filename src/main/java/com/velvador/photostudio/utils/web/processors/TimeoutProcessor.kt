/*
 * Runs a load timeout for a web page and reports when loading finishes. A subclass calls
 * onStartLoading when loading begins, which starts a delayed coroutine in the owner's
 * lifecycleScope that calls onTimeout once the delay runs out. When the web side sends the
 * "onPageFinished" action through process, a success event is logged and the pending job is
 * cancelled, so onTimeout does not run. Only one timeout job is held at a time, in timeoutJob.
 */
package com.velvador.photostudio.utils.web.processors

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.web.WebActionUriParser
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class TimeoutProcessor(
    protected val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val legacyId: String?
) : WebActionUriParser.ActionProcessor {

    /**
     * The pending timeout coroutine, or null when none has been started or it was cancelled.
     */
    private var timeoutJob: Job? = null

    abstract fun onTimeout()

    fun onStartLoading(timeoutSeconds: Int?) {
        // A null timeout starts nothing and leaves any earlier job running.
        if (timeoutSeconds == null) {
            return
        }
        // Starting again cancels the earlier job first, so only the newest countdown can fire.
        timeoutJob?.cancel()
        timeoutJob = lifecycleOwner.lifecycleScope.launch {
            // Multiplying by a Long keeps large values from overflowing Int; for example, 15
            // becomes a 15000 ms delay.
            delay(timeoutSeconds * 1000L)
            //check if still active
            Log.d(TAG, "onTimeout isActive=$isActive")
            // This skips onTimeout if the job was cancelled while it waited.
            if (isActive) {
                onTimeout()
            }
        }
    }

    override fun process(action: String, uri: Uri): Boolean {
        // Returns true only for "onPageFinished", so every other action is left to other
        // processors.
        return when (action) {
            "onPageFinished" -> {
                Log.d(TAG, "onPageFinished: cancel timeout job $timeoutJob")
                AnalyticsEvent.dispatchEvent(
                    context,
                    "wv_tab_loading_success",
                    EventParams.builder().putString(
                        "tab_legacy_id", legacyId
                    )
                )
                cancelTimeout()
                true
            }
            else -> false
        }
    }

    fun cancelTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    companion object {
        private val TAG = KtUtils.getTag2(TimeoutProcessor::class)
    }
}
