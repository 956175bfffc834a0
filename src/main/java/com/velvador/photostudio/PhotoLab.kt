/*
 * Sets up each app process at startup and then follows activity lifecycles. onCreate decides
 * whether this is the main process by checking the process name against three auxiliary suffixes.
 * On Pie and later it gives WebView a separate data directory in non-default processes, and only
 * in the main process does it install crash reporting and register lifecycle callbacks. The
 * callbacks forward events to AnalyticsWrapper and keep currentActivity set to the last resumed
 * activity. The first activity start runs one-time checks, and every start makes sure
 * OnTerminateAppService runs. Through configListener, a start also notifies content URIs and the
 * feed when country or language changes.
 */
package com.velvador.photostudio

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import com.google.android.material.color.DynamicColors
import com.velvador.analytics.vmanalytics.Crashlytics
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.events.ConfigLoadingEndEvent
import com.velvador.photostudio.fragments.EasterEggDialogFragment
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.services.OnTerminateAppService
import com.velvador.photostudio.utils.ConfigurationChangeListener
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.LowMemoryListener
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.analytics.FirebaseCrashlytics
import com.velvador.photostudio.utils.network.NetworkTracer
import com.velvador.stickers.utils.IStickerAnalyticsTracker
import com.velvador.stickers.utils.StickerMarket
import com.velvador.stickers.utils.UtilsCommon

import unnamed.PhotoLabConfigCallback

/**
 * The lifecycle callbacks fire only after onCreate registers them, and that happens only in the
 * main process.
 */
open class PhotoLab : Application(), IStickerAnalyticsTracker.TrackerProvider, StickerMarket,
    UtilsCommon.EasterEggProvider, Application.ActivityLifecycleCallbacks {
    /**
     * Stores the last seen country and language. It is null until the end of onCreate, and the
     * locale check in onActivityStarted is skipped while it is null.
     */
    var configListener: ConfigurationChangeListener? = null
    /**
     * Defaults to true. onCreate sets it to false in the analytics, push service and
     * missing-splits processes, which then skip the main-process setup.
     */
    var isMainProcess = true

    override fun getStickerTracker(): IStickerAnalyticsTracker = AnalyticsEvent.stickerAnalyticsTracker

    override fun isEasterEggEnabled(): Boolean {
        return EasterEggDialogFragment.isEnabled(this)
    }

    /**
     * Builds a store intent through BuildConfig with the fixed arguments "home" and
     * "actionbar_button". The caller's context and event page are passed through.
     */
    override fun createMarketIntent(context: Context, eventPage: String): Intent {
        return BuildConfig.getMarketIntent(
            context,
            eventPage,
            "home",
            "actionbar_button"
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Compares by identity and clears only the activity it holds, so a newer resumed activity
        // stored here is not lost.
        if (activity === currentActivity) currentActivity = null
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Cleared only on destroy, not on pause or stop, so it can point at a paused or stopped
     * activity.
     */
    var currentActivity: Activity? = null
    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        AnalyticsWrapper.getInstance(this)
            .onActivitySaveInstanceState(activity.componentName.flattenToShortString())
    }

    /**
     * Starts true and flips on the first onActivityStarted in this process, so the login,
     * signature and log-file work runs once per process.
     */
    var firstActivityPending = true
    override fun onActivityStarted(activity: Activity) {
        AnalyticsWrapper.getInstance(this)
            .onActivityStarted(activity.componentName.flattenToShortString(), activity)
        val isFirstActivity = firstActivityPending
        if (isFirstActivity) {
            firstActivityPending = false
            // The login event is sent only when a token exists and the stored profile version is
            // valid.
            if (UserToken.hasToken(activity) && Profile.isValidVersion(activity)) {
                val userId = Profile.getUserId(activity)
                val userName = Profile.getUserName(activity)
                AnalyticsEvent.logCompositionLoginActive(activity, userId, userName)
            }
            // A known signature hash logs logCheckVersion with false and no hash. An unknown hash
            // logs true together with the hash itself.
            val hash = AnalyticsUtils.getAppSignatureHash(applicationContext)
            if (AnalyticsUtils.isKnownHash(hash)) {
                AnalyticsEvent.logCheckVersion(activity, false, null)
            } else {
                AnalyticsEvent.logCheckVersion(activity, true, hash)
            }
            if (isMainProcess) {
                KtUtils.deleteOldLogFile(this)
            }
        }
        // On the first start the service is launched directly. Later starts first look for it
        // among the running services.
        if (OnTerminateAppService.isSupported(activity)) {
            if (isFirstActivity) { // skip check on first activity
                if (OnTerminateAppService.isSupported(activity)) {
                    Utils.startServiceSafely(
                        activity,
                        Intent(activity, OnTerminateAppService::class.java)
                    )
                }
            } else {
                // The service counts as not running unless it is found. If the lookup throws, the
                // error is reported and the service is started anyway.
                var serviceRunning = false
                try {
                    val className = OnTerminateAppService::class.java.name
                    val manager = activity.getSystemService(ACTIVITY_SERVICE) as ActivityManager?
                    if (manager != null) {
                        // Int.MAX_VALUE asks for every service the system will list. On newer
                        // platform versions only this app's own services are returned, which is
                        // enough for this class-name match.
                        val services = manager.getRunningServices(Int.MAX_VALUE)
                        if (services != null) {
                            for (finished in services) {
                                if (className == finished.service.className) {
                                    serviceRunning = true
                                    break
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.reportException(t, activity)
                }
                // If the service is already running, do not start it again
                if (!serviceRunning && OnTerminateAppService.isSupported(activity)) {
                    Utils.startServiceSafely(
                        activity,
                        Intent(activity, OnTerminateAppService::class.java)
                    )
                }
            }
        }

        // notify content observers when the country or the language has changed
        configListener?.let {
            // Each started activity refreshes the stored country and language from its own
            // configuration.
            val res: Configuration = activity.resources.configuration

            val oldCountry = it.country
            val newCountry = AnalyticsDeviceInfo.getCountry(res)
            it.country = newCountry
            // A change counts only when an earlier value existed. The first start after launch,
            // while the listener still holds null, records values without notifying. For example,
            // an old "US" and a new "DE" does trigger notification.
            val countryChanged = oldCountry != null && !TextUtils.equals(oldCountry, newCountry)
            val oldLanguage = it.language
            val newLanguage = AnalyticsDeviceInfo.getLanguage(res)
            it.language = newLanguage
            val languageChanged = oldLanguage != null && !TextUtils.equals(oldLanguage, newLanguage)
            if (countryChanged or languageChanged) {
                (it.callback as PhotoLabConfigCallback).run {
                    photoLab.contentResolver.run {
                        notifyChange(DbHelper.categoryUri, null)
                        notifyChange(DbHelper.tabUri, null)
                        notifyChange(DbHelper.templateUri, null)
                    }
                    FeedLoader.notifyFeedChanged(context)
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        AnalyticsWrapper.getInstance(this).onActivityStopped(activity)
    }

    @SuppressLint("NewApi")
    public override fun onCreate() {
        // Logs the time elapsed since appStartTime.
        logStartupTime("Application.onCreate start")
        super.onCreate()
        val context = applicationContext
        AnalyticsUtils.setCrashlyticsKeys(context)
        var processName = Utils.getCurrentProcessName(context)
        // Any process without one of these three suffixes counts as main, including the process
        // named exactly after the package.
        isMainProcess = packageName + ":analytics" != processName
                && packageName + ":pushservice" != processName
                && packageName + ":playcore_missing_splits_activity" != processName
        // WebView needs a distinct data directory in each process on Pie and later, and the
        // default process keeps the unsuffixed one. Characters other than letters, digits, dot and
        // dash become underscores, so "com.x:analytics" becomes "com.x_analytics". The call throws
        // if WebView was already used in this process.
        if (UtilsCommon.isAtLeastPie()
            && !TextUtils.equals(packageName, processName)
        ) {
            try {
                processName = processName.replace("[^a-zA-Z0-9.-]".toRegex(), "_")
                Log.i(TAG, "setDataDirectorySuffix: $processName")
                WebView.setDataDirectorySuffix(processName)
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, null)
            }
        }
        if (isMainProcess) {
            NetworkTracer.init(context)
            // FirebaseCrashlytics becomes the delegate. If the app signature hash is not a known
            // one, pending data is flushed and the delegate is replaced by the stub instance.
            Crashlytics.Holder.delegate = FirebaseCrashlytics()
            if (!AnalyticsUtils.isKnownHash(AnalyticsUtils.getAppSignatureHash(applicationContext))) {
                (Crashlytics.Holder.delegate ?: Crashlytics.Holder.stubInstance).flush()
                Crashlytics.Holder.delegate = Crashlytics.Holder.stubInstance
            }
            AnalyticsUtils.getAppSignatureHash(context)
            // These registrations happen only in the main process, so the activity callbacks above
            // never run in the auxiliary processes.
            registerActivityLifecycleCallbacks(this)
            registerComponentCallbacks(LowMemoryListener(context))
            if (EasterEggDialogFragment.isDynamicColorsEnabled(context)) {
                DynamicColors.applyToActivitiesIfAvailable(this)
            }
        }
        // Installed in every process. It wraps the handler that was set before and refreshes
        // Crashlytics keys just before delegating, so the crash report carries current keys. If
        // there was no earlier handler, the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            override fun uncaughtException(t: Thread, e: Throwable) {
                Log.e(TAG, "uncaughtException, setting fabric keys")
                AnalyticsUtils.setCrashlyticsKeys(context)
                defaultHandler?.uncaughtException(t, e)
            }
        })
        // Assigned last, after the callback registration. Activities start only after onCreate
        // returns, so onActivityStarted already sees it set.
        configListener =
            ConfigurationChangeListener(PhotoLabConfigCallback(this, context))
        logStartupTime("Application.onCreate end")
    }

    override fun onTerminate() {
        // The platform calls this only in emulated process environments. On real devices the
        // process is killed without it.
        super.onTerminate()
        AnalyticsWrapper.getInstance(this).analyticManager
        Log.v("VMAnalyticManager", "Terminate analytics manager")
    }

    /** Runs on the main thread when a config sync ends, before its event is posted. */
    fun onConfigLoadingEnd(event: ConfigLoadingEndEvent) {
        // Only records the elapsed startup time together with the event's string form.
        logStartupTime("Config loading end: $event")
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(PhotoLab::class.java.simpleName)

        // run each time the app becomes active
        @JvmField
        val startupRunnables = ArrayList<Runnable>()

        @JvmField
        val idleRunnables = ArrayList<Runnable>()

        /**
         * Set when the PhotoLab class is initialized, before the application instance exists. It
         * is a var, so other code can move the baseline.
         */
        @JvmField
        var appStartTime: Long = SystemClock.uptimeMillis()

        @JvmStatic
        fun logStartupTime(message: String) {
            Log.i(
                TAG,
                "${AnalyticsDeviceInfo.device} TimeFromAppStart ${SystemClock.uptimeMillis() - appStartTime}ms - $message"
            )
        }
    }
}
