/*
 * Waits two seconds on a fresh IO coroutine, then, once the analytics send delay of the shared
 * AnalyticsWrapper has elapsed, logs an app-enter-background event carrying the wrapper's
 * lastEventName and flushes queued requests. If that flush reports failure, a running
 * OnTerminateAppService is stopped.
 */
package com.velvador.photostudio.utils.analytics

import android.content.Context
import android.content.Intent
import com.velvador.photostudio.services.OnTerminateAppService
import com.velvador.photostudio.utils.KtUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OnShutdownJob {
	companion object {
		val logTag = KtUtils.getTag2(OnShutdownJob::class)

		fun launchIO(context: Context) {
			CoroutineScope(Dispatchers.IO).launch {
				delay(2000)

				if (!coroutineContext.isActive) return@launch
				val analyticsWrapper = AnalyticsWrapper.getInstance(context)
				if (!analyticsWrapper.isSendDelayElapsed()) return@launch

				if (!coroutineContext.isActive) return@launch

				AnalyticsEvent.logAppEnterBackground(
					analyticsWrapper.appContext, analyticsWrapper.lastEventName, null,
					true
				)

				// Cleared right after logging, so a later run does not attach the same event name
				// again.
				analyticsWrapper.lastEventName = null
				val isSuccess = analyticsWrapper.provider.sendRequestsAsync(true)
				if (!isSuccess) {
					if (OnTerminateAppService.isRunning(context)) {
						context.stopService(Intent(context, OnTerminateAppService::class.java))
					}
				}
			}
		}
	}
}
