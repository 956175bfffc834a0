/*
 * Times downloads of a configured list of URLs once per process, recording each with a performance
 * HTTP metric and an analytics network-trace event. startTracing checks a guard flag, the network
 * state and the URL list. It then waits the configured delay on an IO coroutine and traces the
 * URLs one after another with a shared read buffer. Each trace logs either the response details or
 * the failure text.
 */
package com.velvador.photostudio.utils.network

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.Firebase
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.performance
import com.google.firebase.perf.metrics.HttpMetric
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.internal.headersContentLength
import ru.gildor.coroutines.okhttp.await
import kotlin.math.max

class NetworkTracer {

    companion object {
        private val TAG = KtUtils.getTag2(NetworkTracer::class)

        /**
         * Set once tracing is launched and never reset, so later startTracing calls in the same
         * process return at once, even if that run failed.
         */
        private var tracingStarted = false

        /** Brings up the performance monitoring at app start, so that the first traces are not delayed. */
        @JvmStatic
        fun init(context: Context) {
            try {
                FirebasePerformance.getInstance()
            } catch (t: Throwable) {
                AnalyticsUtils.reportException(t, context)
            }
        }

        /**
         * Returns early when tracing has already started, when the network is restricted or
         * unavailable, or when no URLs are set. The flag is set only after these checks pass, so a
         * later call can still start tracing.
         */
        @JvmStatic
        fun startTracing(activity: FragmentActivity) {
            if (tracingStarted) {
                return
            } else if (UtilsCommon.isNetworkRestricted(activity) || !UtilsCommon.isNetworkAvailable(activity)) {
                return
            }

            var urls = Settings.getNetworkTracesUrls(activity)
            if (UtilsCommon.isEmpty(urls)) {
                return
            }

            tracingStarted = true

            // The coroutine holds the application context rather than the activity, but it is
            // still cancelled with the activity's lifecycleScope.
            val appContext = activity.applicationContext
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val delaySec = Settings.getNetworkTracesDelaySec(appContext).toLong()
                // The setting is in seconds, so 5 becomes 5000 ms.
                delay(delaySec * 1000)
                // One 8 KiB buffer is reused for every URL because the traces run in sequence.
                val buffer = ByteArray(8 * 1024)
                urls?.forEach {
                    traceRequest(appContext, it, buffer)
                }
            }
        }

        /**
         * Timing starts just before the metric is created and ends when the event is logged, so
         * the reported duration includes setup and reading the body.
         */
        private suspend fun traceRequest(
            appContext: Context,
            url: String,
            buffer: ByteArray
        ) {
            val startTime = SystemClock.uptimeMillis()
            val metric: HttpMetric
            // If the metric can't be created, a failure event is logged and no request is sent.
            try {
                metric = Firebase.performance.newHttpMetric(url, FirebasePerformance.HttpMethod.GET).apply {
                    start()
                }
            } catch (e: Throwable) {
                // -1 fills the response-code slot to show that no response arrived.
                val contentLength = -1
                val size = null
                val tookTime = SystemClock.uptimeMillis() - startTime
                AnalyticsEvent.logNetworkTrace(appContext,
                    url,
                    tookTime,
                    contentLength,
                    size,
                    null,
                    null,
                    null,
                    e.toString())
                Log.w(TAG, "Error trace $url", e)
                return
            }

            try {
                try {
                    val request: Request = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    val client = OkHttpUtils.getDispatcherClient(appContext)
                    // await suspends until the call completes and throws on failure, and that
                    // failure reaches the outer catch.
                    val response = client.newCall(request).await()
                    response.use {
                        val responseCode = response.code
                        val contentType = response.body?.contentType()?.toString()

                        val cfCache = response.header("CF-Cache-Status")
                        val cache = response.header("X-Cache")
                        val amazonCloudFront = response.header("X-Amz-Cf-Pop")
                        val cloudFlare = response.header("CF-RAY")
                        // last three characters of the CF-RAY header
                        val cloudFlarePop = cloudFlare?.run {
                            // max keeps the start at 0 for short headers, so "ab" stays "ab".
                            substring(max(0, length - 3))
                        }

                        var totalBytes = 0L
                        metric.setHttpResponseCode(responseCode)
                        metric.setResponseContentType(contentType)

                        AnalyticsUtils.addHttpMetricAttributes(appContext, metric, cloudFlarePop)
                        try {
                            response.body?.byteStream()?.use { stream ->
                                var read = stream.read(buffer)
                                // The body is read only to count bytes. read returns -1 at the end
                                // of the stream.
                                while (read > 0) {
                                    totalBytes += read
                                    read = stream.read(buffer)
                                }
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            // fall back to the Content-Length header
                            totalBytes = response.headersContentLength()
                            Log.w(TAG, "Error read stream $url, use headersContentLength", e)
                        }
                        // This is the counted byte total or, after a read error, the
                        // Content-Length value, which is -1 when the header is missing.
                        metric.setResponsePayloadSize(totalBytes)

                        val tookTime = SystemClock.uptimeMillis() - startTime
                        AnalyticsEvent.logNetworkTrace(appContext,
                            url,
                            tookTime,
                            responseCode,
                            cfCache,
                            cache,
                            amazonCloudFront,
                            cloudFlare,
                            null)
                    }
                } finally {
                    // Stopped in finally so the metric ends whether the request succeeded or
                    // threw.
                    metric.stop()
                }
            } catch (e: Throwable) {
                // A failure while building, sending or reading the request is logged with -1 as
                // the response code and the exception text.
                val contentLength = -1
                val size = null
                val tookTime = SystemClock.uptimeMillis() - startTime
                AnalyticsEvent.logNetworkTrace(appContext,
                    url,
                    tookTime,
                    contentLength,
                    size,
                    null,
                    null,
                    null,
                    e.toString())
                Log.w(TAG, "Error trace $url", e)
            }
        }
    }
}
