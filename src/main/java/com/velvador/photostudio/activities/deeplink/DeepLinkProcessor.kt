/*
 * Turns one incoming deep link into a ProcessorResult: an Intent to launch, job input data for
 * deferred handling, and flags such as redirected, waitConfig and errorShown. The input is either
 * a raw query string, such as a push notification action, or a Uri. processDeepLink tries
 * recognisers in a fixed order: the query string, a scheme/navigate/url redirect, http(s) links
 * with a navigate parameter, http(s) links on the web host, and then the make_creative and
 * navigate hosts of the app scheme. The early stages return as soon as they match; the last two
 * fall through to the final return. Most stages hand off to dispatch, which writes into the same
 * result held by the processor, and a failure inside a stage is logged so that processing can go
 * on to the next one.
 */
package com.velvador.photostudio.activities.deeplink

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.URLUtil
import androidx.core.util.Pair
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.CompositionTagActivity
import com.velvador.photostudio.activities.maintab.DeepLinkWebTabActivity
import com.velvador.photostudio.activities.maintab.DeepLinkWebTabActivityPortrait
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.services.WebBannerPreloaderService
import com.velvador.photostudio.sync.SyncConfigService
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.web.WebComboBuilderUtils
import com.velvador.photostudio.utils.web.WebComboBuilderUtilsTask
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import unnamed.StringUtils

/**
 * Holds the raw inputs of one deep link; processDeepLink builds a new instance on every call, so
 * each call fills its own result.
 */
class DeepLinkProcessor(
    val context: Context,
    val uri: Uri?,
    val query: String?,
    val fromNotification: Boolean,
    val value1: String?,
    val value2: String?,
    val isAppInForeground: Boolean,
    val allowRedirect: Boolean
) {

    /**
     * Output filled in place by processDeepLink and dispatch; every return path hands back this
     * same object, which has no field set when nothing matched.
     */
    val result = ProcessorResult()

    companion object {

        @JvmField
        val LOG_TAG: String = UtilsCommon.getTag(DeepLinkProcessor::class.java.simpleName)

        // Entry point: builds the processor and then runs the stages in order, with the first
        // matching stage deciding what ends up in the result.
        @JvmStatic
        fun processDeepLink(
            context: Context,
            uri: Uri?,
            query: String?,
            fromNotification: Boolean,
            value1: String?,
            value2: String?,
            isAppInForeground: Boolean,
            allowRedirect: Boolean
        ): ProcessorResult {
            val processor = DeepLinkProcessor(
                context = context,
                uri = uri,
                query = query,
                fromNotification = fromNotification,
                value1 = value1,
                value2 = value2,
                isAppInForeground = isAppInForeground,
                allowRedirect = allowRedirect
            )

            // && binds tighter than ||, so this block runs for every notification, and for other
            // links only when uri is empty and query is not; a notification with an empty query
            // does only the bookkeeping, then falls through to the Uri stages.
            if (fromNotification || UtilsCommon.isEmpty(uri) && !TextUtils.isEmpty(query)) {
                try {
                    if (fromNotification) {
                        val preferences = context.getSharedPreferences(AnalyticsDeviceInfo.preferencesName, Context.MODE_PRIVATE)
                        // Read-increment-write of a per-install counter, e.g. a stored 4 becomes
                        // 5; apply writes asynchronously.
                        var notifications_counter = preferences.getInt("notifications_counter", 0)
                        notifications_counter = (notifications_counter + 1)
                        preferences.edit().putInt("notifications_counter", notifications_counter).apply()

                        FeedLoader.notifyFeedChanged(context)

                        WebBannerPreloaderService.enqueueAll(context)

                        AnalyticsWrapper.getAnalyticManager(context).sendEvent("push_received", EventParams.builder()
                            .putBoolean("isAppInForeground", isAppInForeground)
                            .putString("v1", value1)
                            .putString("v2", value2)
                            .putString("action", query)
                            .params, false)
                    }

                    if (!TextUtils.isEmpty(query)) {
                        // Prefixing ? lets Uri parse a bare query such as navigate=tag&tag=x, so
                        // getQueryParameter yields navigate "tag" and tag "x".
                        val uriLocal = Uri.parse("?$query")
                        val navigate = uriLocal.getQueryParameter("navigate")
                        // A url navigation skips dispatch entirely: no analytics event is logged,
                        // redirected stays false and only the intent is set.
                        if ("url" == navigate) {
                            val redirectUri = Uri.parse(uriLocal.getQueryParameter("url"))
                            processor.result.intent = Intent(Intent.ACTION_VIEW, redirectUri)
                            return processor.result
                        }

                        // The raw query is passed as action, which dispatch compares with
                        // Intent.ACTION_VIEW to decide whether to schedule a config sync.
                        processor.dispatch(
                            uri = uriLocal,
                            navigate = navigate,
                            action = query,
                            value1 = value1,
                            value2 = value2,
                            isAppInForeground = isAppInForeground,
                            id = null,
                            type = if (fromNotification) AnalyticsEvent.DeeplinkType.NOTIFICATION else AnalyticsEvent.DeeplinkType.UNKNOWN,
                            allowRedirect = allowRedirect
                        )
                        return processor.result
                    }

                } catch (throwable: Throwable) {
                    // Any failure in this block, including one from the preferences or analytics
                    // calls, is only logged, and processing goes on with the Uri stages.
                    Log.e(LOG_TAG, "Redirect failed", throwable)
                }
            }

            // From here on a uri is required; if the query stage did not return and there is no
            // uri, the result is returned with whatever the notification block left, which is
            // nothing.
            if (UtilsCommon.isEmpty(processor.uri)) {
                Log.e(LOG_TAG, "Missing DeepLink info")
                return processor.result
            }

            // scheme and host may be null; both TextUtils.equals and == handle null without
            // throwing.
            val scheme: String? = processor.uri!!.scheme
            val host: String? = processor.uri.host

            try {
                // Stage for <scheme>://navigate/url?url=...: a non-empty url becomes a plain
                // ACTION_VIEW intent with redirected set. An empty url falls through to the
                // navigate-host stage below, which dispatches "url" as the navigate name.
                if (TextUtils.equals(processor.context.getString(R.string.deep_links_scheme), scheme) &&
                    "navigate" == host && "url" == processor.uri.lastPathSegment
                ) {
                    val urlString: String? = processor.uri.getQueryParameter("url")
                    if (!TextUtils.isEmpty(urlString)) {
                        AnalyticsEvent.logDeeplinkReceived(processor.context, processor.uri, true, AnalyticsEvent.DeeplinkType.PHOTOLAB, null)

                        val redirectUri = Uri.parse(urlString)
                        processor.result.redirected = true
                        processor.result.intent = Intent(Intent.ACTION_VIEW, redirectUri)

                        return processor.result
                    }
                }
            } catch (throwable: Throwable) {
                AnalyticsEvent.logDeeplinkReceived(processor.context, processor.uri, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null)
                Log.e(LOG_TAG, "Redirect failed", throwable)
            }

            try {
                // Any http(s) link carrying a navigate parameter is dispatched here as FIREBASE
                // with foreground forced to false. It returns even when dispatch set nothing, so
                // the web-host stage below never sees such links.
                if ("http" == scheme || "https" == scheme) {
                    val navigate = processor.uri.getQueryParameter("navigate")
                    if (navigate != null) {
                        processor.dispatch(
                            processor.uri,
                            navigate,
                            processor.query,
                            processor.value1,
                            processor.value2,
                            false,
                            null,
                            AnalyticsEvent.DeeplinkType.FIREBASE,
                            processor.allowRedirect
                        )
                        return processor.result
                    }
                }
            } catch (throwable: Throwable) {
                Log.e(LOG_TAG, processor.uri.toString(), throwable)
                AnalyticsEvent.logDeeplinkReceived(processor.context, processor.uri, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null)
            }

            try {
                // Web-host links use the path /<navigate>/<id>; e.g. /a/42 dispatches navigate "a"
                // with id 42 as UNIVERSAL.
                if (("http" == scheme || "https" == scheme) &&
                    TextUtils.equals(processor.context.getString(R.string.deep_links_web_host), host)
                ) {
                    val segments: List<String> = processor.uri.pathSegments
                    if (segments != null && segments.size >= 2) {
                        // Set before dispatch, so canRedirect inside dispatch is false and any job
                        // data gets async false. If toInt then fails on a non-numeric segment,
                        // redirected stays true in the returned result.
                        processor.result.redirected = true
                        val parsedId: Int = segments[1].toInt()

                        processor.dispatch(
                            processor.uri,
                            segments[0],
                            processor.query,
                            null,
                            null,
                            false,
                            parsedId,
                            AnalyticsEvent.DeeplinkType.UNIVERSAL,
                            processor.allowRedirect
                        )
                        return processor.result
                    }
                }
            } catch (throwable: Throwable) {
                Log.e(LOG_TAG, processor.uri.toString(), throwable)
                AnalyticsEvent.logDeeplinkReceived(processor.context, processor.uri, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null)
            }

            // The built description is not used
            StringUtils.newBuilder("DeepLink uri: ").append(processor.uri).toString()

            // Stage for <scheme>://make_creative, which builds input for the web combo builder job
            // from five query parameters.
            if (TextUtils.equals(processor.context.getString(R.string.deep_links_scheme), scheme) && "make_creative" == host) {
                if (UtilsCommon.isEmpty(processor.uri)) {
                    Log.e(LOG_TAG, "Missing DeepLink info")
                } else {
                    val originalPhotoUrl: String? = processor.uri.getQueryParameter("original_photo_url")
                    val endpointCancel: String? = processor.uri.getQueryParameter("endpoint_cancel")
                    val endpointSave: String? = processor.uri.getQueryParameter("endpoint_save")
                    val targetUrl: String? = processor.uri.getQueryParameter("target_url")
                    val hideAnim: String? = processor.uri.getQueryParameter("hide_anim")

                    // An invalid endpoint_cancel is only logged and does not count as an error; it
                    // only stops the cancel callback from being sent below.
                    if (!URLUtil.isValidUrl(endpointCancel)) {
                        Log.e(WebComboBuilderUtils.TAG, StringUtils.newBuilder("endpoint_cancel is invalid, url: ").append(processor.uri.toString()).toString())
                    }

                    // The checks run in order and keep only the first failure; e.g. a bad
                    // original_photo_url together with a bad target_url reports only
                    // original_photo_url.
                    var error: String? = if (!URLUtil.isValidUrl(originalPhotoUrl)) "original_photo_url is invalid!" else if (!URLUtil.isValidUrl(endpointSave)) "endpoint_save is invalid!" else if (!URLUtil.isValidUrl(targetUrl)) "target_url is invalid!" else null

                    var hideAnimB = false
                    // hide_anim: absent or empty means false, "1" means true and "0" means false.
                    // Any other value, including non-numeric text, which parses to null, replaces
                    // any earlier error with the hide_anim message.
                    if (!TextUtils.isEmpty(hideAnim)) {
                        val hideAnimI: Int? = try {
                            Integer.parseInt(hideAnim)
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            null
                        }

                        if (hideAnimI == 1) {
                            hideAnimB = true
                        } else if (hideAnimI != 0) {
                            error = "hide_anim is invalid!"
                        }
                    }

                    // The pair carries either the data or the error text, never both.
                    val pair: Pair<WebComboBuilderUtils.Data?, String?> = if (TextUtils.isEmpty(error)) Pair<WebComboBuilderUtils.Data?, String?>(WebComboBuilderUtils.Data(
                        originalPhotoUrl,
                        endpointCancel,
                        endpointSave,
                        targetUrl,
                        hideAnimB
                    ), null) else Pair<WebComboBuilderUtils.Data?, String?>(null, error)

                    if (pair.first != null) {
                        // A valid make_creative link always waits for config and runs
                        // asynchronously; id and parentId are -1 because the data object carries
                        // what the job needs.
                        processor.result.waitConfig = true
                        processor.result.jobInputData = DeepLinkJobInputData(
                            uri = processor.uri,
                            linkType = DeepLinkType.WebComboBuilder,
                            id = -1,
                            parentId = -1,
                            v1 = null,
                            v2 = null,
                            inForeground = false,
                            action = null,
                            async = true,
                            analyticsType = null,
                            clearActivityStack = processor.allowRedirect,
                            webComboBuilderData = pair.first!!
                        )
                    } else {
                        if (!TextUtils.isEmpty(pair.second)) {
                            Log.e(LOG_TAG, pair.second + ", url: " + processor.uri.toString())
                        }

                        // On error, the cancel endpoint is read again from the uri and, if it is a
                        // valid URL, is sent the error text on a background thread; errorShown is
                        // set either way.
                        val endpointCancelStr: String? = processor.uri.getQueryParameter("endpoint_cancel")
                        if (URLUtil.isValidUrl(endpointCancelStr)) {
                            Thread(WebComboBuilderUtilsTask(endpointCancelStr, pair.second, processor.context), "VM-DeepLinksAct").start()
                        }

                        processor.result.errorShown = true
                    }
                }
            } else if (TextUtils.equals(processor.context.getString(R.string.deep_links_scheme), scheme) &&
                "navigate" == host
            ) {
                try {
                    val navigate = processor.uri.lastPathSegment
                    processor.dispatch(
                        processor.uri,
                        navigate,
                        processor.query,
                        processor.value1,
                        processor.value2,
                        false,
                        null,
                        AnalyticsEvent.DeeplinkType.OTHER,
                        processor.allowRedirect
                    )
                } catch (throwable: Throwable) {
                    Log.e(LOG_TAG, processor.uri.toString(), throwable)
                    AnalyticsEvent.logDeeplinkReceived(processor.context, processor.uri, false, AnalyticsEvent.DeeplinkType.UNKNOWN, null)
                }
            } else {
                // Any other scheme or host ends here with only a log, and the result keeps
                // whatever earlier stages set before failing.
                Log.e(LOG_TAG, "DeepLink corrupted")
            }

            return processor.result
        }
    }

    /**
     * Maps a navigate name into the result. Names known to DeepLinkType become job input data;
     * "web" and "tag" become intents; any other name leaves only waitConfig changed.
     */
    fun dispatch(
        uri: Uri,
        navigate: String?,
        action: String?,
        value1: String?,
        value2: String?,
        isAppInForeground: Boolean,
        id: Int?,
        type: AnalyticsEvent.DeeplinkType,
        allowRedirect: Boolean
    ) {
        // Returns before waitConfig is touched, so an empty name leaves the result as it was.
        if (TextUtils.isEmpty(navigate)) {
            return
        }

        val isComment = "comment" == navigate
        // web, tag and neuro_portraits take id 0. Other names take the explicit id from the
        // web-host stage, or else the id parameter (comment_id for comments); e.g.
        // navigate=comment&comment_id=17 gives 17. A missing or non-numeric parameter makes
        // parseInt throw to the caller's catch.
        val effectiveId = if ("web" == navigate || "tag" == navigate || "neuro_portraits" == navigate) 0 else (id ?: Integer.parseInt(uri.getQueryParameter(if (isComment) "comment_id" else "id")))

        // Negative ids, e.g. id=-3, are rejected before any result field is set.
        if (effectiveId < 0) {
            Log.e(LOG_TAG, "Incorrect id: $effectiveId")
            return
        }

        // Unless action is exactly ACTION_VIEW, a config sync is scheduled and waitConfig takes
        // the Boolean that call returns. The call runs even for names that later produce nothing.
        result.waitConfig = Intent.ACTION_VIEW != action && SyncConfigService.scheduleConfigSync(context, false, LOG_TAG)
        // Job data is marked async only when no earlier stage set redirected and waitConfig is
        // true.
        val canRedirect: Boolean = !result.redirected && result.waitConfig

        // A null here means the name is not a DeepLinkType, and it goes on to the string cases
        // below.
        val linkType: DeepLinkType? = DeepLinkType.get(navigate!!)

        if (linkType != null) {
            when (linkType) {
                // These types differ only in linkType, and all get parentId -1.
                DeepLinkType.Category,
                DeepLinkType.Template,
                DeepLinkType.Tab,
                DeepLinkType.User,
                DeepLinkType.Related,
                DeepLinkType.Comment,
                DeepLinkType.NeuroPortraits,
                DeepLinkType.WebComboBuilder -> {
                    result.jobInputData = DeepLinkJobInputData(
                        uri = uri,
                        linkType = linkType,
                        id = effectiveId,
                        parentId = -1,
                        v1 = value1,
                        v2 = value2,
                        inForeground = isAppInForeground,
                        action = action,
                        async = canRedirect,
                        analyticsType = type,
                        clearActivityStack = allowRedirect,
                        webComboBuilderData = null
                    )
                    return
                }

                DeepLinkType.Combo -> {
                    // Combo also needs a numeric combo_id, which becomes parentId; if it is
                    // missing or non-numeric, parseInt throws before any job data is set.
                    val comboId = Integer.parseInt(uri.getQueryParameter("combo_id"))
                    result.jobInputData = DeepLinkJobInputData(
                        uri = uri,
                        linkType = linkType,
                        id = effectiveId,
                        parentId = comboId,
                        v1 = value1,
                        v2 = value2,
                        inForeground = isAppInForeground,
                        action = action,
                        async = canRedirect,
                        analyticsType = type,
                        clearActivityStack = allowRedirect,
                        webComboBuilderData = null
                    )
                    return
                }

                else -> {
                }
            }
        }

        // Only "web" and "tag" are handled by name; for any other name, intent and job data stay
        // unset.
        when (navigate) {
            "web" -> {
                try {
                    val url = uri.getQueryParameter("url")
                    // An invalid or missing url leaves the result unchanged and logs no failure.
                    if (URLUtil.isValidUrl(url)) {
                        var tab: Tab? = null
                        val title = uri.getQueryParameter("title")

                        // Each colour is parsed on its own; one that parseColor rejects becomes
                        // null and is reported, without stopping the others.
                        var color: Int?
                        try {
                            color = Color.parseColor(uri.getQueryParameter("color"))
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            AnalyticsUtils.reportException(throwable, context)
                            color = null
                        }

                        var barColor: Int?
                        try {
                            barColor = Color.parseColor(uri.getQueryParameter("bar_color"))
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            AnalyticsUtils.reportException(throwable, context)
                            barColor = null
                        }

                        var statusBarColor: Int?
                        try {
                            statusBarColor = Color.parseColor(uri.getQueryParameter("status_bar_color"))
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            AnalyticsUtils.reportException(throwable, context)
                            statusBarColor = null
                        }

                        tab = Tab(title, color, barColor, statusBarColor)

                        AnalyticsEvent.logDeeplinkReceived(context, uri, true, type, null)

                        // The portrait-locked activity is used when Utils.shouldHoldPortrait says
                        // so; both receive the same extras.
                        val activityClass = if (Utils.shouldHoldPortrait(context)) DeepLinkWebTabActivityPortrait::class.java else DeepLinkWebTabActivity::class.java
                        val intent = Intent(context, activityClass).apply {
                            putExtra("tab", tab)
                            putExtra("tab_url", url)
                        }
                        result.intent = intent
                    }
                } catch (throwable: Throwable) {
                    Log.e(LOG_TAG, "WebTab DeepLink", throwable)
                    AnalyticsUtils.reportException(throwable, context)
                    AppHelpers.logDeeplinkFailed(context, isAppInForeground, value1, value2, action, "parse error", "webtab", uri, type)
                }
            }

            "tag" -> {
                // Overrides the waitConfig computed above: it is true only when the instance's
                // allowRedirect is false. This reads the field, not the parameter, and every shown
                // caller passes the same value for both.
                result.waitConfig = !this.allowRedirect
                try {
                    val tag = uri.getQueryParameter("tag")
                    val title = uri.getQueryParameter("title")
                    val startPosition = uri.getQueryParameter("tab")

                    // An empty tag, like a caught failure, ends at the "Undefined tag" log with no
                    // intent set.
                    if (!TextUtils.isEmpty(tag)) {
                        val intent = CompositionTagActivity.createIntent(context, tag, false, null, null, title, startPosition)
                        AnalyticsEvent.logDeeplinkReceived(context, uri, true, type, null)
                        result.intent = intent
                        return
                    }
                } catch (throwable: Throwable) {
                    Log.e(LOG_TAG, "Redirect failed", throwable)
                    AppHelpers.logDeeplinkFailed(context, isAppInForeground, value1, value2, action, "Redirect failed", "tag", uri, type)
                }
                Log.e(LOG_TAG, "Undefined tag")
            }
        }
    }
}
