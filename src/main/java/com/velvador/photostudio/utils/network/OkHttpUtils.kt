/*
 * Builds and caches the app's OkHttp clients and defines interceptors that rewrite outgoing
 * requests. The default, dispatcher and important clients are each created once on first use,
 * using a check-lock-recheck pattern over a @Volatile field. On high-performance devices the
 * default client is the dispatcher client itself. newClientBuilder sets timeouts, adds the shared
 * User-Agent interceptor and, on those devices, a dispatcher capped at 16 concurrent requests.
 * withTimeouts derives builders with other timeouts from an existing client.
 */
package com.velvador.photostudio.utils.network

import android.annotation.SuppressLint
import android.content.Context
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.UtilsCommon
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import okhttp3.MediaType.Companion.toMediaType

object OkHttpUtils {
    @JvmField
    val imageMediaType = "image/*".toMediaType()

    @JvmField
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    class GzipRequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            // Requests with no body pass through untouched. So do requests that already declare an
            // encoding, which prevents compressing twice.
            if (originalRequest.body == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest)
            }

            val compressedRequest =
                originalRequest
                    .newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method, originalRequest.body?.let { gzip(it) })
                    .build()
            return chain.proceed(compressedRequest)
        }

        private fun gzip(body: RequestBody): RequestBody {
            return object : RequestBody() {
                /**
                 * A length of -1 makes OkHttp send the body with chunked transfer encoding, since
                 * the gzip size is only known after writing.
                 */
                override fun contentLength(): Long {
                    return -1 // We don't know the compressed length in advance!
                }

                override fun contentType(): MediaType? {
                    return body.contentType()
                }

                @Throws(IOException::class)
                override fun writeTo(sink: BufferedSink) {
                    val gzipSink = GzipSink(sink).buffer()
                    body.writeTo(gzipSink)
                    // Closing finishes the gzip stream and writes its trailer. Without it the
                    // server receives a truncated body.
                    gzipSink.close()
                }
            }
        }
    }

    /**
     * Adds appId=2 and the device parameters to every request URL. If any step throws, the error
     * is reported and the original request is sent unchanged.
     */
    class CommonParamsInterceptor(context: Context) : Interceptor {
        /**
         * Holds the application context rather than whatever context was passed, so the
         * interceptor does not keep an Activity alive.
         */
        val appContext: Context = context.applicationContext

        companion object {
            @SuppressLint("StaticFieldLeak")
            @Volatile
            var instance: CommonParamsInterceptor? = null
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            val originRequest = chain.request()
            var request = originRequest
            try {
                val originUrlBuilder = originRequest.url.newBuilder()
                val deviceInfo = AnalyticsDeviceInfo.getInstance(appContext)
                originUrlBuilder.addQueryParameter("appId", "2")
                deviceInfo.addParams(
                    appContext,
                    originUrlBuilder,
                )
                // Runs after addParams, so any app_id parameter, whether already in the URL or
                // added by addParams, is dropped.
                originUrlBuilder.removeAllQueryParameters("app_id")
                request =
                    originRequest
                        .newBuilder()
                        .url(originUrlBuilder.build())
                        .build()
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.reportException(e, appContext)
            }
            return chain.proceed(request)
        }
    }

    class UserAgentInterceptor : Interceptor {
        val userAgent: String

        companion object {
            @Volatile
            private var instance: UserAgentInterceptor? = null

            /**
             * The first null check skips locking once the instance exists. The second check stops
             * two threads that both saw null from each creating one.
             */
            fun getInstance(): UserAgentInterceptor {
                if (instance == null) {
                    synchronized(UserAgentInterceptor::class.java) {
                        if (instance == null) {
                            instance = UserAgentInterceptor()
                        }
                    }
                }
                return instance!!
            }
        }

        init {
            userAgent = "photoLabProAndroid-v8051"
        }

        /**
         * header() replaces any User-Agent the caller set rather than adding a second one.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", userAgent)
                    .build(),
            )
        }
    }

    @JvmStatic
    fun getDefaultClient(context: Context): OkHttpClient {
        // The lock is only taken while no client is cached. Inside it the field is read again,
        // because another thread may have built the client meanwhile.
        return defaultClient ?: synchronized(OkHttpUtils::class.java) {
            val existingClient = defaultClient
            if (existingClient != null) {
                existingClient
            } else {
                // On these devices both getDefaultClient and getDispatcherClient return the same
                // instance.
                if (UtilsCommon.isHighPerformanceDevice(context)) {
                    // Higher parallelism.
                    getDispatcherClient(context)
                } else {
                    // Uses the same 15 s connect and 10 s read/write timeouts, but with OkHttp's
                    // own default dispatcher.
                    newClientBuilder(context, 15_000L, 10_000L).build()
                }
                    .also { defaultClient = it }
            }
        }
    }

    @JvmStatic
    fun getDispatcherClient(context: Context): OkHttpClient {
        // Takes the same lock as getDefaultClient, which calls this while holding it. That is fine
        // because JVM monitors are reentrant.
        return dispatcherClient ?: synchronized(OkHttpUtils::class.java) {
            dispatcherClient ?: newClientBuilder(context, 15_000L, 10_000L)
                .build()
                .also { dispatcherClient = it }
        }
    }

    @JvmStatic
    fun newClientBuilder(
        context: Context,
        connectTimeoutMillis: Long,
        readWriteTimeoutMillis: Long,
    ): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readWriteTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(readWriteTimeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor(UserAgentInterceptor.getInstance())
            .apply {
                if (UtilsCommon.isHighPerformanceDevice(context)) {
                    // Higher parallelism.
                    dispatcher(
                        okhttp3.Dispatcher().apply {
                            maxRequests = 16
                        },
                    )
                }
            }
    }

    @JvmStatic
    fun OkHttpClient.withTimeouts(
        connectTimeoutMillis: Long,
        readWriteTimeoutMillis: Long,
    ): OkHttpClient.Builder {
        // newBuilder keeps the client's connection pool, dispatcher and interceptors, so only the
        // three timeouts differ.
        return this.newBuilder()
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readWriteTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(readWriteTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    /** The same as withTimeouts, for callers that hold the client as an argument. */
    @JvmStatic
    fun customizeTimeouts(client: OkHttpClient, connectTimeoutMillis: Long, readWriteTimeoutMillis: Long): OkHttpClient.Builder =
        client.withTimeouts(connectTimeoutMillis, readWriteTimeoutMillis)

    /**
     * A client for requests that must not wait behind the others (posting the user's own
     * content): the default client's setup with a dispatcher of its own.
     */
    @JvmStatic
    fun getImportantClient(context: Context): OkHttpClient {
        // Locks the object instance itself, a different monitor from the class lock used by the
        // other getters.
        return importantClient ?: synchronized(this) {
            // A fresh Dispatcher gives this client its own request queue and limits. Requests
            // queued on the default client therefore never hold these back, while the interceptors
            // and timeouts are shared.
            importantClient ?: getDefaultClient(context).newBuilder()
                .dispatcher(okhttp3.Dispatcher())
                .build()
                .also { importantClient = it }
        }
    }

    @Volatile
    var importantClient: OkHttpClient? = null

    @Volatile
    var defaultClient: OkHttpClient? = null

    @Volatile
    var dispatcherClient: OkHttpClient? = null
}
