/*
 * Keeps the app's remote config current. It decides when the stored config is stale, checks the
 * server version with a HEAD request when a valid config id is stored, and downloads the full
 * config with a GET only when there is no config or the server reports a different config_id. A
 * downloaded body goes to a temp file, is parsed, and is loaded into the database. It is then kept
 * as last_config.json, and preferences, content observers, the feed and badge and banner
 * preloading are refreshed. The three volatile fields record when, and for which language and
 * country, the last check happened, and isConfigStale compares against them. Every fetchConfig
 * outcome ends by enqueueing the web banner preloader.
 */
package com.velvador.photostudio.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.core.util.Pair
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.SubscriptionState
import com.velvador.photostudio.models.config.Config
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.gson.Helper
import com.velvador.photostudio.services.WebBannerPreloaderService
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.network.OkHttpTimeoutCoroutine
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudio.utils.network.OkHttpUtils.withTimeouts
import com.velvador.stickers.utils.UtilsCommon
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.Lock
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object SyncConfigService {

    @JvmField
    val TAG: String = UtilsCommon.getTag(SyncConfigService::class.java.simpleName)

    /**
     * Wall-clock time of the last check, whether it succeeded or was invalidated. It starts at 0,
     * so for any ordinary max age the first staleness test counts as expired.
     */
    @Volatile
    @JvmField
    var lastCheckedMillis = 0L

    /**
     * Language from the device configuration at the last successful check. It is null after a
     * failure, so it no longer matches the current language unless that is also null.
     */
    @Volatile
    @JvmField
    var lastLocaleInfo: String? = null

    /**
     * Country counterpart of lastLocaleInfo, written and cleared together with it by
     * updateLastCheckedInfo.
     */
    @Volatile
    @JvmField
    var lastRegionInfo: String? = null

    @JvmStatic
    fun getConfigType(context: Context): ConfigType {
        val prefs = context.getSharedPreferences("remote_config", 0)
        // The ordinal is stored under ConfigType.EXTRA and defaults to PROD. A stored value
        // outside 0..2 makes the array lookup throw.
        val ordinal = prefs.getInt(ConfigType.EXTRA, ConfigType.PROD.ordinal)
        return ConfigType.values()[ordinal]
    }

    @JvmStatic
    fun getConfigVersion(context: Context): String? {
        val prefs = context.getSharedPreferences("remote_config", 0)
        // Returns "_" when no version is stored, the same value fetchConfig writes when a
        // downloaded config has a null id.
        return prefs.getString("config_version", "_")
    }

    @JvmStatic
    fun getGeoipCountry(context: Context): String? {
        val prefs = context.getSharedPreferences("remote_config", 0)
        return prefs.getString("geoip_country", "")
    }

    @JvmStatic
    fun isConfigStale(context: Context): Boolean {
        val conf = context.resources.configuration
        // The config is stale when the language or country changed since the last check, or when
        // the max age has fully elapsed. For example, with a max age of 3600000 ms and a check at
        // T, a call at T+3600000 is already stale because the test uses >=.
        return !TextUtils.equals(lastLocaleInfo, AnalyticsDeviceInfo.getLanguage(conf))
                || !TextUtils.equals(lastRegionInfo, AnalyticsDeviceInfo.getCountry(conf))
                || System.currentTimeMillis() >= lastCheckedMillis + Settings.getConfigMaxAgeMillis(context)
    }

    /**
     * Returns true when a sync job is already active or a sync is warranted. It returns false when
     * the config is fresh or the device is offline, and in that case it only enqueues banner
     * preloading. With background false it returns true without launching anything.
     */
    @JvmStatic
    fun scheduleConfigSync(context: Context, background: Boolean, configIdHint: String?): Boolean {
        val holder = SyncConfigJobLauncher
        val currentJob = holder.getInstance().job
        // An active job counts as pending work, so a second one is never launched.
        if (currentJob != null && currentJob.isActive) return true

        if (!isConfigStale(context) || !UtilsCommon.isOnline(context)) {
            WebBannerPreloaderService.enqueueOnce(context)
            return false
        }
        if (background) holder.getInstance().launchJob(context.applicationContext, configIdHint, SystemClock.uptimeMillis())
        return true
    }

    /**
     * Returns null when the config is still fresh, and (throwable, null) on any failure. Otherwise
     * it returns (null, true) when a new config was stored and (null, null) when nothing was
     * downloaded. The second value is never false.
     */
    @JvmStatic
    fun fetchConfig(context: Context, configIdHint: String?, startUptime: Long?): Pair<Throwable?, Boolean?>? {
        val appContext = context.applicationContext
        // Staleness is checked again here, so callers that skip scheduleConfigSync also avoid
        // needless requests.
        if (!isConfigStale(appContext)) {
            WebBannerPreloaderService.enqueueOnce(appContext)
            return null
        }

        // Stays -1 in failure analytics unless a GET produced a status code or an HttpException
        // carried one. HEAD status codes are not copied here.
        var responseCode: Int? = -1
        val startUptimeMillis = startUptime ?: SystemClock.uptimeMillis()
        val preferences = appContext.getSharedPreferences("remote_config", 0)
        val oldConfigId: String? = preferences.getString("config_version", "_")
        var oldGeoipCountry: String? = preferences.getString("geoip_country", "")
        // Without a valid stored id, the HEAD step is skipped and the GET uses the default-update
        // timeout.
        val noConfig = Constants.isInvalidConfigId(oldConfigId)
        // Tells failure analytics which request was in flight when the exception was thrown.
        var headRequest = false
        var newConfigId: String? = null

        // Downloads the whole config with a GET request; the second value is true when a new config was stored
        fun fetchFullConfig(deviceInfo: AnalyticsDeviceInfo, url: HttpUrl,
                            timeouts: Settings.Timeouts.Timeout): Pair<Throwable?, Boolean?> {
            AnalyticsEvent.logConfigRequest(appContext, false)

            val timeout = if (noConfig) timeouts.getTimeoutForDefaultUpdate() else timeouts.get
            val client: OkHttpClient = OkHttpUtils.getDispatcherClient(appContext)
                    .withTimeouts(timeout.toLong(), timeout.toLong())
                    .build()
            // Setting Accept-Encoding explicitly turns off OkHttp's transparent gzip decoding,
            // which is why the body goes through decodeContentEncoding below.
            val request = Request.Builder()
                    .url(url)
                    .header("Accept-Encoding", "gzip")
                    .get()
                    .build()
            val call: Call = client.newCall(request)

            // One deadline covers both the call and the body read. For example, with a 10000 ms
            // timeout and headers arriving after 3000 ms, the body read gets the remaining 7000
            // ms.
            val deadlineMillis = SystemClock.uptimeMillis() + timeout
            var timeoutCoroutine = OkHttpTimeoutCoroutine(call, timeout.toLong())

            var response: Response? = null
            var configUpdated: Boolean? = null
            var downloadFile: File? = null
            try {
                timeoutCoroutine.start()
                response = call.execute()

                timeoutCoroutine.cancel()

                // The body has to be read within what is left of the timeout
                val remainingMillis = deadlineMillis - SystemClock.uptimeMillis()
                // If the headers used up the whole budget, the download is never started.
                if (remainingMillis <= 0L) throw TimeoutException()
                // A fresh watchdog on the response limits the body read to the remaining time.
                timeoutCoroutine = OkHttpTimeoutCoroutine(response, remainingMillis)
                timeoutCoroutine.start()

                val newResponseCode: Int = response.code
                responseCode = newResponseCode

                when (newResponseCode) {
                    200 -> {
                        // The network response is preferred so config_id and geoip_country come
                        // from the server reply rather than a cached copy.
                        val originalResponse = response.networkResponse ?: response
                        newConfigId = originalResponse.header("config_id")
                        val newGeoipCountry = originalResponse.header("geoip_country", "")
                        // A 200 without a config id fails the whole fetch before anything is
                        // written.
                        if (TextUtils.isEmpty(newConfigId)) {
                            throw IllegalStateException("Missing config version in GET request or invalid answer")
                        }

                        // The temp file is created in the config directory, so the later rename to
                        // last_config.json stays within one directory.
                        val tmpFile = File.createTempFile("download_config_", ".json.tmp", UtilsCommon.getConfigDir(appContext))
                        downloadFile = tmpFile
                        var body: ResponseBody? = null
                        var encodingInputStream: InputStream? = null
                        var decodedInputStream: InputStream? = null
                        var inputStream: BufferedInputStream? = null
                        try {
                            val contentEncoding = response.header("Content-Encoding")
                            body = response.body!!
                            encodingInputStream = body.byteStream()
                            decodedInputStream = decodeContentEncoding(contentEncoding, encodingInputStream)
                            inputStream = BufferedInputStream(decodedInputStream)
                            UtilsCommon.copyToFile(inputStream, tmpFile)
                        } catch (e: IOException) {
                            // IO errors raised after the deadline are wrapped with a "timeout"
                            // message, which then shows up in the failure description.
                            throw if (deadlineMillis < SystemClock.uptimeMillis()) IOException("timeout", e) else e
                        } finally {
                            // Streams are closed from the outermost wrapper inward. Each close is
                            // silent, so one failure does not skip the others.
                            UtilsCommon.closeSilently(inputStream)
                            UtilsCommon.closeSilently(decodedInputStream)
                            UtilsCommon.closeSilently(encodingInputStream)
                            UtilsCommon.closeSilently(body)
                        }

                        // Parsing and database work below run without a time limit.
                        timeoutCoroutine.cancel()

                        var reader: BufferedReader? = null
                        val config: Config
                        val settings: Settings
                        try {
                            reader = BufferedReader(FileReader(tmpFile))
                            config = Helper.getConfigGson().fromJson(reader, Config::class.java)
                            settings = config.settings
                        } finally {
                            UtilsCommon.closeSilently(reader)
                        }

                        val dbHelper = DbHelper.getInstance(appContext)
                        val database: SQLiteDatabase = dbHelper.dbImpl.writableDatabase
                        // The database is filled before the rename, so it holds the new config
                        // even if keeping the file fails.
                        dbHelper.dbImpl.fillDb(database, config)

                        try {
                            val configFile = File(UtilsCommon.getConfigDir(appContext), "last_config.json")
                            "$tmpFile renameTo $configFile"
                            // A failed rename is only logged and the temp file removed. The fetch
                            // still counts as successful.
                            if (!tmpFile.renameTo(configFile)) throw IOException("Rename failed")
                        } catch (t: Throwable) {
                            Log.w(TAG, "Rename failed", t)
                            tmpFile.delete()
                        }

                        // This snapshot is compared with the SKUs read after banner preloading.
                        val oldSubscribeOptions = Settings.getActiveSubscribeSkus(appContext)

                        preferences.edit()
                                .putString("config_version", newConfigId ?: "_")
                                .apply()
                        // geoip_country is written only on change. oldGeoipCountry may already
                        // hold the value from the HEAD reply.
                        if (!TextUtils.equals(oldGeoipCountry, newGeoipCountry)) preferences.edit()
                                .putString("geoip_country", newGeoipCountry)
                                .apply()

                        // Marks the config fresh for the language and country that were used to
                        // build the request URL.
                        updateLastCheckedInfo(deviceInfo.lang, deviceInfo.country)

                        // Observers of categories, tabs and templates are told to reload from the
                        // newly filled database.
                        dbHelper.context.contentResolver.apply {
                            notifyChange(DbHelper.categoryUri, null)
                            notifyChange(DbHelper.tabUri, null)
                            notifyChange(DbHelper.templateUri, null)
                        }

                        FeedLoader.notifyFeedChanged(dbHelper.context)
                        settings.preloadBadges(appContext)

                        // The on_launch lock keeps this preload from running at the same time as
                        // other holders of the same placement lock.
                        val lock: Lock = WebBannerPreloaderService.getLock("on_launch")
                        lock.lock()
                        try {
                            WebBannerPreloaderService.preloadPlacement(appContext, "on_launch")
                        } finally {
                            lock.unlock()
                        }

                        AnalyticsEvent.logConfigReceived(appContext, false, newConfigId, newResponseCode)

                        val newSubscribeOptions = Settings.getActiveSubscribeSkus(appContext)
                        if (!UtilsCommon.isEqual(oldSubscribeOptions, newSubscribeOptions)) {
                            "Config SubscribeOptions changed: old = $oldSubscribeOptions; new = $newSubscribeOptions"
                        }

                        configUpdated = true
                    }
                    // 204 counts as a successful check with nothing new to store.
                    204 -> updateLastCheckedInfo(deviceInfo.lang, deviceInfo.country)
                    // 304 leaves the last-checked info untouched, so the config stays stale and
                    // the next call fetches again.
                    304 -> {
                    }
                    else -> {
                        Log.e(TAG, "server response:$newResponseCode")
                        // Any other status becomes an HttpException, whose code and description
                        // feed the failure analytics.
                        throw HttpException(newResponseCode, response.message)
                    }
                }
            } catch (ex: Throwable) {
                // On any error, the watchdog is stopped, a partial download is deleted and the
                // response is closed. The error is then rethrown to the outer handler.
                timeoutCoroutine.cancel()
                downloadFile?.delete()
                UtilsCommon.closeSilently(response)
                throw ex
            }
            timeoutCoroutine.cancel()
            UtilsCommon.closeSilently(response)
            return Pair<Throwable?, Boolean?>(null, configUpdated)
        }

        val result: Pair<Throwable?, Boolean?>
        try {
            val deviceInfo = AnalyticsDeviceInfo.getInstanceWithCallback(appContext, null)
            val url = deviceInfo.newUrlBuilder(appContext, Constants.getConfigUrl(appContext))!!.build()
            val timeouts = Settings.getConfigTimeouts(appContext)

            var headNoContent = false
            var configChanged = false
            // A HEAD request is sent only when a valid config id is already stored.
            if (!noConfig) {
                // Checks the current config version with a HEAD request
                headRequest = true
                AnalyticsEvent.logConfigRequest(appContext, true)

                val client: OkHttpClient = OkHttpUtils.getDispatcherClient(appContext)
                        .withTimeouts(timeouts.head.toLong(), timeouts.head.toLong())
                        .build()
                val request = Request.Builder()
                        .url(url)
                        .head()
                        .build()
                val call: Call = client.newCall(request)
                val timeoutCoroutine = OkHttpTimeoutCoroutine(call, timeouts.head.toLong())
                var response: Response? = null
                try {
                    timeoutCoroutine.start()
                    response = call.execute()
                    timeoutCoroutine.cancel()

                    val headResponseCode = response.code
                    newConfigId = response.header("config_id")
                    val currentGeoipCountry = response.header("geoip_country", "")
                    // The geoip country is saved from the HEAD reply even on 204. oldGeoipCountry
                    // is updated so the GET phase compares against the new value.
                    if (!TextUtils.equals(oldGeoipCountry, currentGeoipCountry)) {
                        preferences.edit().putString("geoip_country", currentGeoipCountry).apply()
                        oldGeoipCountry = currentGeoipCountry
                    }
                    // 204 from HEAD ends the fetch without a GET and marks the config fresh.
                    if (headResponseCode == 204) {
                        updateLastCheckedInfo(deviceInfo.lang, deviceInfo.country)
                        AnalyticsEvent.logConfigReceived(appContext, true, newConfigId, headResponseCode)
                        headNoContent = true
                    } else {
                        if (TextUtils.isEmpty(newConfigId)) throw IllegalStateException("Missing config version in HEAD request or invalid answer")
                        // A differing id triggers the GET. For example, stored "a1" and header
                        // "a2" cause a full download, while matching ids do not.
                        configChanged = newConfigId != oldConfigId
                        AnalyticsEvent.logConfigReceived(appContext, true, newConfigId, headResponseCode)
                    }
                } catch (ex: Throwable) {
                    timeoutCoroutine.cancel()
                    UtilsCommon.closeSilently(response)
                    throw ex
                }
                timeoutCoroutine.cancel()
                UtilsCommon.closeSilently(response)
            }

            // HEAD 204 and unchanged ids both yield (null, null). Only a missing or changed config
            // reaches fetchFullConfig.
            result = if (headNoContent) {
                Pair<Throwable?, Boolean?>(null, null)
            } else if (noConfig || configChanged) {
                // Errors raised from here on are reported as GET failures.
                headRequest = false
                fetchFullConfig(deviceInfo, url, timeouts)
            } else {
                // An unchanged id still refreshes the check time and preloads badges from the
                // current settings.
                updateLastCheckedInfo(deviceInfo.lang, deviceInfo.country)
                Settings.get(appContext).preloadBadges(appContext)
                Pair<Throwable?, Boolean?>(null, null)
            }
        } catch (t: Throwable) {
            try {
                // Clears language and country and stamps the time, so a later staleness test no
                // longer matches the stored info.
                updateLastCheckedInfo(null, null) // invalidate
                // Measured from startUptime when the caller passed one, otherwise from the start
                // of this call.
                val millis = SystemClock.uptimeMillis() - startUptimeMillis
                val description: String?
                if (t is HttpException) {
                    responseCode = t.code
                    description = t.description
                } else {
                    description = t.toString()
                }
                AnalyticsEvent.logConfigReceiveFailed(appContext, headRequest, millis, responseCode, description)
                Log.e(TAG, "Exception: current = $oldConfigId; new = $newConfigId", t)
            } finally {
                // The finally block keeps subscription and crash keys refreshed even if failure
                // logging itself throws.
                SubscriptionState.isTrial(appContext)
                AnalyticsUtils.setCrashlyticsKeys(appContext)
            }
            WebBannerPreloaderService.enqueueOnce(appContext)
            return Pair<Throwable?, Boolean?>(t, null)
        }
        return finishFetch(appContext, result)
    }

    /**
     * Runs the same follow-up steps as the failure path, then returns the result unchanged.
     */
    private fun finishFetch(appContext: Context, pair: Pair<Throwable?, Boolean?>): Pair<Throwable?, Boolean?> {
        SubscriptionState.isTrial(appContext)
        AnalyticsUtils.setCrashlyticsKeys(appContext)
        WebBannerPreloaderService.enqueueOnce(appContext)
        return pair
    }

    @JvmStatic
    fun updateLastCheckedInfo(lastLocaleInfo: String?, lastRegionInfo: String?) {
        lastCheckedMillis = System.currentTimeMillis()
        this.lastLocaleInfo = lastLocaleInfo
        this.lastRegionInfo = lastRegionInfo
        "updateLastConfigCheckedInfo: ${Date(lastCheckedMillis)}"
    }

    @Throws(IOException::class)
    @JvmStatic
    fun decodeContentEncoding(contentEncoding: String?, source: InputStream): InputStream {
        // A missing header or "identity" means the stream is passed through as-is. Matching
        // ignores case.
        if (contentEncoding == null || "identity".equals(contentEncoding, ignoreCase = true)) return source
        if ("gzip".equals(contentEncoding, ignoreCase = true)) {
            return GZIPInputStream(source, 8192)
        }
        // This is a RuntimeException rather than an IOException, so the IOException handler during
        // the download does not wrap it. It reaches the outer failure handler directly.
        throw RuntimeException("unsupported content-encoding: $contentEncoding")
    }

    /**
     * The ordinal is what gets persisted, so reordering these constants changes the meaning of
     * already stored values.
     */
    enum class ConfigType {
        PROD, DEV, TEST;

        companion object {
            @JvmField
            val EXTRA: String = UtilsCommon.getTag(ConfigType::class.java.simpleName)
        }
    }
}
