/*
 * Builds and sends the app's analytics events. Most log methods follow one path: they get the
 * manager from AnalyticsWrapper.getAnalyticManager(context), put keys into a fresh EventParams
 * builder and call sendEvent once, so one call produces one event. Helpers such as
 * toAnalyticsValue, truncateTo40, trimResultSuffix and stripAdAppPrefix shorten or reshape values
 * before they are put. State shared across calls lives in maxStepIndex and in the "VMAnalyticProv"
 * shared preferences, which hold the session index, the first push source and the time of the last
 * move to the background. The nested enums supply the fixed strings that callers pass as parameter
 * values, and three of them cross component boundaries as parcels written by ordinal.
 */
package com.velvador.photostudio.utils.analytics

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.activities.CompositionLoginActivity
import com.velvador.photostudio.adapters.TagChipAdapter
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.fragments.FeedFragment
import com.velvador.photostudio.fragments.RateUsDialogFragment
import com.velvador.photostudio.models.CompositionStep
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.SocialProvider
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.ShowOnLaunchReason
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.wastickers.WAImage
import com.velvador.photostudiopro.R
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.IStickerAnalyticsTracker
import com.velvador.stickers.utils.UtilsCommon
import java.util.Locale
import java.util.TreeSet
import unnamed.StringUtils

object AnalyticsEvent {
        /**
         * Session index used when none is stored. getSessionIdx falls back to it, and
         * logDeeplinkReceived treats a stored index equal to it as the first session.
         */
        @JvmField
        val DEFAULT_SESSION_IDX = 1
        /**
         * Log tag built once from the class's simple name. logTokenInfo and logCheckVersion use it
         * for their error logs.
         */
        @JvmField
        val TAG: String = UtilsCommon.makeTag(
            AnalyticsEvent::class.java.simpleName
        )
        @JvmField
        var maxStepIndex = -1
        /**
         * Default tracker for the sticker module. It ignores screen shown and hidden callbacks and
         * sends only explicit events, always with false as the third sendEvent argument.
         */
        @JvmField
        var stickerAnalyticsTracker: IStickerAnalyticsTracker = object : IStickerAnalyticsTracker {
            override fun onScreenShown(activity: Activity) {}
    
            override fun onScreenHidden(activity: Activity) {}
    
            override fun trackEvent(context: Context, name: String?, params: EventParams?) {
                val manager = AnalyticsWrapper.getAnalyticManager(context)
                // Both name and params must be non-null. The !! operators throw
                // NullPointerException before anything is sent.
                manager.sendEvent(name!!, params!!, false)
            }
        }
    
        /**
         * Tracks the deepest step of a construct flow. Starting from -1, calls with 2 then 0 then
         * 3 then 1 leave the field at -1, 0, 3 and 3 in turn. Until a call with 0 arrives, every
         * other value is ignored.
         */
        @JvmStatic fun updateMaxStepIndex(maxStepsIndex: Int) {
            val current = maxStepIndex
            // tracking starts only from step 0
            if (current == -1 && maxStepsIndex != 0) {
                return
            }
            // Once tracking has started the value only grows. Math.max keeps the old maximum when
            // a lower step is reported, for example after the user goes back a step.
            maxStepIndex = Math.max(current, maxStepsIndex)
        }
    
        /**
         * Normalizes ids for analytics. Null and empty input come back unchanged. A value that has
         * at least one space has its outer whitespace trimmed and its inner spaces turned into
         * underscores, so " my tab " becomes "my_tab".
         */
        @JvmStatic fun toAnalyticsValue(value: String?): String? {
            var res = value
            if (!TextUtils.isEmpty(value)) {
                // Only values that contain an ordinary space are rewritten. For example, "\tabc\t"
                // has no space and keeps its tabs, because the trim below never runs for it.
                if (res!!.indexOf(' ') != -1) {
                    // The trim drops leading and trailing characters whose code is at or below a
                    // space, which covers tabs and newlines. Only ' ' is replaced after that, so
                    // an inner tab is kept.
                    res = res.trim { it <= ' ' }.replace(' ', '_')
                }
            }
            return res
        }
    
        /**
         * Returns 0 for a null or empty token. It returns the token's full length when the token
         * contains the fixed marker text, and -1 otherwise. For example, a 30-character token that
         * contains the marker gives 30, and one without it gives -1.
         */
        @JvmStatic fun getTokenMarkerLength(token: String?): Int {
            return if (TextUtils.isEmpty(token)) {
                0
            } else if (token!!.contains("DAsFV2rG6jQ3")) {
                token.length
            } else {
                -1
            }
        }
    
        /**
         * Gets the notification status as JSON from NotificationUtils and passes it through
         * toAnalyticsValue. A null or empty JSON string is returned as it is, without normalizing.
         */
        @JvmStatic fun getNotificationStatus(context: Context?): String? {
            val jsonString = NotificationUtils.NotificationStatus(context).toJson()
            return if (TextUtils.isEmpty(jsonString)) {
                jsonString
            } else {
                val json = toAnalyticsValue(jsonString)
                if (json != null) {
                    // Anything longer than 40 characters is reported as a non-fatal exception
                    // through AnalyticsUtils.reportException. It is still returned in full, so the
                    // caller sends the long value anyway.
                    if (json.length > 40) {
                        val e = IllegalStateException(
                            "notification status json string has more than 40 characters: $json"
                        )
                        e.printStackTrace()
                        AnalyticsUtils.reportException(e, context)
                    }
                }
                json
            }
        }
    
        // splits the value into 40-character parts stored as prefix1, prefix2, ...
        @JvmStatic fun appendChunkedParam(builder: EventParams.Builder, prefix: String?, chunks: Int, value: String?): EventParams.Builder {
            // Any Throwable raised while putting parts is printed and swallowed. The builder then
            // comes back with the parts written up to that point.
            try {
                val chunkSize = 40
                var start = 0
                // A null value gives length 0, so the loop never runs and no keys are added. A
                // chunks value of 0 or less has the same result.
                val length = value?.length ?: 0
                var idx = 1
                // The loop stops when the value is used up or chunks parts have been written. With
                // chunks = 3, a 95-character value becomes prefix1 (characters 0 to 39), prefix2
                // (40 to 79) and prefix3 (80 to 94). With chunks = 2, the last 15 characters are
                // dropped.
                while (start < length && idx <= chunks) {
                    val end = Math.min(start + chunkSize, length)
                    val part = value?.substring(start, end)
                    // Keys are numbered from 1 with no separator, for example "url1". A null
                    // prefix is turned into the text "null" by the string template, which gives
                    // "null1".
                    builder.putString("$prefix$idx", part)
                    start = end
                    idx++
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return builder
        }
    
        /**
         * Keeps at most the first 40 characters. Null and shorter strings pass through unchanged,
         * so a 45-character description loses its last 5 characters.
         */
        @JvmStatic fun truncateTo40(value: String?): String? {
            return if (value != null && value.length > 40) value.substring(0, 40) else value
        }
    
        /**
         * Sends "tag_search_done" with the keys tag, from and comment_id. sendTagSearchEvent
         * further down sends an event of the same name with a different set of keys.
         */
        @JvmStatic fun logTagSearchDone(context: Context?, tag: String?, from: String?, commentId: String?) {
            val eventName = "tag_search_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val params = EventParams.builder()
            params.putString("tag", tag)
            params.putString("from", from)
            params.putString("comment_id", commentId)
            am.sendEvent(eventName, params.params, false)
        }
    
        /**
         * Sends "template_after_apply". The result URL goes through trimResultSuffix, so
         * trackingInfo holds the URL without its "_result.jpeg" ending. The template's processing
         * legacy id is normalized with toAnalyticsValue.
         */
        @JvmStatic fun logTemplateAfterApply(context: Context?, template: TemplateModel, success: Boolean, resultUrl: String?, reqId: Int?) {
            val trackingInfo = trimResultSuffix(resultUrl)
            val eventName = "template_after_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val params = EventParams.builder()
            params.putString("legacyId", toAnalyticsValue(template.processingLegacyId))
            params.putBoolean("success", success)
            params.putString("trackingInfo", trackingInfo)
    
            params.putObject("emotion_id", null)
            am.sendEvent(eventName, params.params, false)
        }
    
        /**
         * Removes a trailing "_result.jpeg", which is exactly 12 characters. "abc_result.jpeg"
         * becomes "abc". A URL of 12 characters or fewer, including "_result.jpeg" on its own, is
         * returned unchanged, as are null and URLs with any other ending.
         */
        @JvmStatic fun trimResultSuffix(url: String?): String? {
            return if (url != null && url.length > 12) {
                val tail = url.substring(url.length - 12)
                if (tail == "_result.jpeg") {
                    url.substring(0, url.length - 12)
                } else url
            } else url
        }
    
        /**
         * Sends "template_selected". The from value, the category and the two key names are passed
         * to StringUtils.addTwoParams, which fills part of the builder.
         */
        @JvmStatic fun logTemplateSelected(context: Context?, legacyId: String?, from: TemplateSelectedFrom, category: String?, pro: Boolean) {
            val eventName = "template_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(legacyId))
            StringUtils.addTwoParams(from.value, builder, "groupName", category, "sourceLegacyId")
            // Writes "1" or "0" straight into the params' values map rather than through the
            // builder's put methods. The same direct-map pattern is used for every numeric value
            // in this object.
            builder.params.values.put("variants", (if (pro) 1 else 0).toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_template_selected". The composition id and tab id are normalized,
         * position is stored as decimal text, and the second source id goes out unchanged under
         * "tag".
         */
        @JvmStatic fun logCompositionTemplateSelected(context: Context?, legacyId: String?, position: Int, sourceLegacyId: String?, sourceLegacyId2: String?) {
            val eventName = "composition_template_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(legacyId))
            builder.params.values.put("position", position.toString())
            builder.putString("tabLegacyId", toAnalyticsValue(sourceLegacyId))
            builder.putString("tag", sourceLegacyId2)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_after_apply". The first source id goes under "tag", and the second
         * source id becomes the lower-cased, normalized "tabLegacyId".
         */
        @JvmStatic fun logCompositionAfterApply(context: Context?, legacyId: String?, success: Boolean, sourceLegacyId: String?, sourceLegacyId2: String?, position: Int, reqId: Int?) {
            val eventName = "composition_after_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(legacyId))
            builder.putBoolean("success", success)
            builder.putString("tag", sourceLegacyId)
            builder.params.values.put("position", position.toString())
            // The second source id must be non-null, because the !! operator throws otherwise.
            // Lower-casing uses the device locale, so results can differ by locale; under a
            // Turkish locale, "I" becomes a dotless i.
            val lowerCaseId = sourceLegacyId2!!.lowercase(Locale.getDefault())
            builder.putString("tabLegacyId", toAnalyticsValue(lowerCaseId))
    
                builder.putObject("adProcessingNumber", null)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_list". A null feedType is sent as the text "null", because Kotlin's
         * toString on a nullable receiver returns that text.
         */
        @JvmStatic fun logCompositionList(context: Context?, feedType: FeedFragment.FeedType?, tag: String?) {
            val eventName = "composition_list"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("feedType", feedType.toString())
            builder.putString("tag", tag)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "share_dialog_done". The numeric feed item id is sent as decimal text under
         * compositionId, the feed item tag under type, and encodeUrl under action.
         */
        @JvmStatic fun logShareDialogDone(context: Context?, feedItemId: Long, encodeUrl: String?, feedItemTag: String?) {
            val eventName = "share_dialog_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("compositionId", feedItemId.toString())
            builder.putString("type", feedItemTag)
            builder.putString("action", encodeUrl)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_create" with up to five legacy id slots. Slots 1 to 4 are filled
         * first from the selected steps and then with text markers. Slot 5 marks constructor
         * models.
         */
        @JvmStatic fun logCompositionCreate(
            context: Context?,
            model: TemplateModel?,
            compositionId: String?,
            selectedImages: ArrayList<CompositionStep>,
            pasted: Int,
            textLength: Int
        ) {
    
            // Fixed four slots. Any slot left unfilled stays null, and that null passes through
            // toAnalyticsValue unchanged.
            val legacy: Array<String?> = arrayOfNulls(4)
            var index = 0
            // At most four selected steps are used. With six steps, only the first four legacy ids
            // are recorded and no text markers fit.
            val imagesCount = Math.min(4, selectedImages.size)
            while (index < imagesCount) {
                legacy[index] = selectedImages[index].legacyId
                index++
            }
            // Text markers fill the slots after the images, up to the fourth slot. For example, 2
            // images and pasted = 3 give textEnd = min(4, 5) = 4, so slots 3 and 4 get the marker.
            // A pasted value of 0 or less adds nothing.
            val textEnd = Math.min(4, pasted + index)
            while (index < textEnd) {
                legacy[index] = "-text&text-"
                index++
            }
    
            val legacy1 = legacy[0]
            val legacy2 = legacy[1]
            val legacy3 = legacy[2]
            val legacy4 = legacy[3]
    
            // Only constructor models fill legacyId5. Any other model, or a null model, leaves it
            // null.
            val legacy5 = if (model is ConstructorModel) "construct" else null
    
            val eventName = "composition_create"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(compositionId))
            builder.putString("legacyId1", toAnalyticsValue(legacy1))
            builder.putString("legacyId2", toAnalyticsValue(legacy2))
            builder.putString("legacyId3", toAnalyticsValue(legacy3))
            builder.putString("legacyId4", toAnalyticsValue(legacy4))
            builder.putString("legacyId5", toAnalyticsValue(legacy5))
            builder.params.values.put("descriptionLength", textLength.toString())
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "token_info" together with the current notification status. A null token is only
         * logged locally and nothing is sent, while an empty token is still sent.
         */
        @JvmStatic fun logTokenInfo(context: Context?, token: String?, isUpdated: Boolean, from: CloudMessagingTokenFrom, activeInfo: String?) {
            if (token == null) {
                Log.e(TAG, "CloudMessaging token == null!")
                return
            }
            val eventName = "token_info"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("token", token)
            // isUpdated is sent as the word "updated" or "created", not as a boolean.
            builder.putString("isUpdated", if (isUpdated) "updated" else "created")
            builder.putString("from", from.value)
            builder.putString("activeInfo", activeInfo)
            builder.putString("notificationStatus", getNotificationStatus(context))
            am.sendEvent(eventName, builder.params, false)
        }
    
        @JvmStatic fun logOpenProfile(context: Context?, my: Boolean, feedItemId: Int, from: String?, encodeUrl: String?) {
            // && binds tighter than ||, so the test is my, or (a positive id that equals the
            // signed-in user's id). For example, my = false with feedItemId 42 and a signed-in id
            // of 42 gives "my". A feedItemId of 0 is sent as "0".
            val isMyProfile = my || feedItemId > 0 && Profile.getUserId(context) == feedItemId
            val eventName = "open_profile"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("owner", if (isMyProfile) "my" else feedItemId.toString())
            // hasToken is sent as "1" or "0", from UserToken.hasToken.
            builder.params.values.put("hasToken", (if (UserToken.hasToken(context)) 1 else 0).toString())
            builder.putString("from", from)
            builder.putString("compositionId", toAnalyticsValue(encodeUrl))
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Reads "prefs_session_idx" from the private "VMAnalyticProv" preferences and returns
         * DEFAULT_SESSION_IDX when it is missing. The context must be non-null, because !! throws
         * otherwise.
         */
        @JvmStatic fun getSessionIdx(context: Context?): Int {
            return context!!.getSharedPreferences("VMAnalyticProv", Context.MODE_PRIVATE)
                .getInt("prefs_session_idx", DEFAULT_SESSION_IDX)
        }
    
        /**
         * Returns the first-session source stored by logDeeplinkReceived, or null when none has
         * been saved. The context must be non-null.
         */
        @JvmStatic fun getPushSrc(context: Context?): String? {
            return context!!.getSharedPreferences("VMAnalyticProv", Context.MODE_PRIVATE).getString(
                "push_src",
                null
            )
        }
    
        /**
         * Returns the session index only when an AnalyticsWrapper instance exists and its
         * canSendEvent() returns false. With no instance, or when events can be sent, the result
         * is null.
         */
        @JvmStatic fun getSessionIdxOrNull(context: Context?): Int? {
            val manager = AnalyticsWrapper.instance
            return if (manager != null && !manager.canSendEvent()) {
                getSessionIdx(context)
            } else {
                null
            }
        }
    
        /**
         * Sends "deeplink_received". Along the way it records, once, the source of the first
         * session in both the manager's common params and the preferences.
         */
        @JvmStatic fun logDeeplinkReceived(context: Context?, intentData: Uri, received: Boolean, deeplinkType: DeeplinkType?, p: String?) {
            val eventName = "deeplink_received"
            var src: String? = null
            // Tracks whether the query could be parsed. If reading it throws, the first-session
            // source must not be stored, because src would be an unknown null rather than a real
            // absence.
            var srcRead = true
            try {
                // "src" takes precedence. "utm" is read only when "src" is absent, so a URI with
                // both keeps the src value.
                src = intentData.getQueryParameter("src")
                if (src == null) {
                    src = intentData.getQueryParameter("utm")
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, context)
                srcRead = false
            }
            // Runs only in the first session and only while no push_src is stored. After a
            // non-null src is saved, later deep links skip this block, so the first source is
            // kept.
            if (srcRead && DEFAULT_SESSION_IDX == getSessionIdx(context)
                && TextUtils.isEmpty(getPushSrc(context))
            ) {
                // first session: remember where the app was opened from
                AnalyticsWrapper.getAnalyticManager(context).commonParams.put("src", src)
                // Writing null with putString removes the key in SharedPreferences. If src was
                // null, push_src stays empty and the next deep link in the first session can still
                // store a source.
                context!!.getSharedPreferences("VMAnalyticProv", Context.MODE_PRIVATE)
                    .edit().putString("push_src", src).apply()
            }
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
                builder.putBoolean("received", received)
                builder.putString("deeplink_src", src)
                builder.putObject("type", deeplinkType)
    
    
                builder.putString("query_param_p", truncateTo40(p))
    
                // Path and id are taken only from a non-empty URI. Two layouts are accepted: the
                // app's own scheme with host "navigate", which uses the last path segment, or any
                // other URI, which uses its "navigate" query parameter.
                if (!UtilsCommon.isUriEmpty(intentData)) {
                    try {
                        // For example, a URI with the app's scheme, host navigate, last path
                        // segment tab and id=7 gives path "tab" and query_id "7".
                        if (TextUtils.equals(context!!.getString(R.string.deep_links_scheme), intentData.scheme)
                            && "navigate" == intentData.host
                        ) {
                            builder.putString("path", intentData.lastPathSegment)
                            // Integer.parseInt throws NumberFormatException for a missing or
                            // non-numeric id. The catch below then drops only query_id, because
                            // path has already been put.
                            val navigateId = Integer.parseInt(intentData.getQueryParameter("id"))
                            builder.params.values.put("query_id", navigateId.toString())
                        } else {
                            // In the other layout, the path comes from the "navigate" query
                            // parameter, which is null when that parameter is absent.
                            builder.putString("path", intentData.getQueryParameter("navigate"))
                            val navigateId = Integer.parseInt(intentData.getQueryParameter("id"))
                            builder.params.values.put("query_id", navigateId.toString())
                        }
                    } catch (t: Throwable) {
    
                        // A parse failure only leaves query_id out. The event is still sent below
                        // with every key added before the failure.
                        t.printStackTrace()
                    }
                }
            am.sendEvent(eventName, builder.params)
        }
    
        /**
         * Sends "composition_save_and_share_button_tapped". transition_video is the word
         * "transition_video" for transition videos and an empty string otherwise, never null.
         */
        @JvmStatic fun logSaveAndShareButtonTapped(context: Context?, compositionId: String?, isTransitionVideo: Boolean, from: String?) {
            val eventName = "composition_save_and_share_button_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(compositionId))
            val transitionVideoFlag = if (isTransitionVideo) "transition_video" else ""
            builder.putString("transition_video", transitionVideoFlag)
            builder.putString("from", from)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "tag_tapped". Combo taps and list taps fill compositionId and position
         * differently.
         */
        @JvmStatic fun logTagTapped(context: Context?, tag: CompositionAPI.Tag, byCombo: Boolean, encodeUrl: String?, displayedPosition: Int) {
            val eventName = "tag_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            // The identity check (===) compares against the shared TagChipAdapter.moreTag
            // instance. An equal but distinct Tag object sends its term instead of "more".
            builder.putString("tag", if (tag === TagChipAdapter.moreTag) "more" else tag.term)
            builder.putString("from", if (byCombo) "combo" else "list")
            // For combo taps, the normalized encodeUrl is converted with toString, so a null
            // encodeUrl is sent as the text "null". List taps always send "feed".
            builder.putString("compositionId", if (byCombo) toAnalyticsValue(encodeUrl).toString() else "feed")
            // Position is sent only for list taps. Combo taps put null.
            builder.putString("position", if (byCombo) null else Integer.toString(displayedPosition))
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "tab_selected" with the normalized tab legacy id and the source screen.
         */
        @JvmStatic fun logTabSelected(context: Context?, tabLegacyId: String?, from: String?) {
            val eventName: String = "tab_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacy_id", toAnalyticsValue(tabLegacyId))
            builder.putString("from", from)
            am.sendEvent(eventName, builder.params)
        }
    
        /**
         * Sends "save_and_share". The result URL loses its "_result.jpeg" ending through
         * trimResultSuffix before it is put.
         */
        @JvmStatic fun logSaveAndShareDone(context: Context?, encodeUrl: String?, type: String?, isWatermark: Boolean, from: String?, afterTrial: Boolean, resultUrl: String?) {
            val resultUrl1 = trimResultSuffix(resultUrl)
            val eventName = "save_and_share"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(encodeUrl))
            builder.putString("provider", type)
            builder.putBoolean("watermark", isWatermark)
            builder.putString("from", from)
            // secondSaveToDevice is the fixed text "second_save_to_device" after a trial and null
            // otherwise.
            val value = if (afterTrial) "second_save_to_device" else null
            builder.putString("secondSaveToDevice", value)
            builder.putString("resultUrl", resultUrl1)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_save_and_share". originTabLegacyId is non-nullable, and it is
         * lower-cased with the device locale before normalizing, as in logCompositionAfterApply.
         * The position is stored as decimal text.
         */
        @JvmStatic fun logSaveAndShare(
            context: Context?,
            encodeUrl: String?,
            type: String?,
            isWatermark: Boolean,
            from: String?,
            originTabLegacyId: String,
            sourceLegacyId: String?,
            pos: Int
        ) {
            val eventName = "composition_save_and_share"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(encodeUrl))
            builder.putString("provider", type)
            builder.putString("tabLegacyId", toAnalyticsValue(originTabLegacyId.lowercase(Locale.getDefault())))
            builder.putBoolean("watermark", isWatermark)
            builder.putString("from", from)
            builder.params.values.put("position", pos.toString())
            builder.putString("tag", sourceLegacyId)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "combo_builder_opened". The combo id is put as an object, so a null Long is passed
         * through as null.
         */
        @JvmStatic fun logComboBuilderOpened(context: Context?, from: String?, type: Long?) {
            val eventName = "combo_builder_opened"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", from)
            builder.putObject("combo_id", type)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "image_processing_params". Each of the three sizes becomes "WIDTHxHEIGHT" text,
         * such as "1080x1920", or "-1" when the size is null or either side is 0 or negative.
         */
        @JvmStatic fun logImageProcessingParams(context: Context?, model: TemplateModel, originalImageSize: Size?, uploadedImageSize: Size?, resultImageSize: Size?, cropOrType: String?, processingTime: Long?, pictureUri: Uri?) {
            val eventName = "image_processing_params"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(model.processingLegacyId))
    
            val w = originalImageSize?.width ?: 0
            val h = originalImageSize?.height ?: 0
            // Missing sizes default to 0, which fails the w > 0 && h > 0 test, so a null Size and
            // a 0x500 Size both give "-1".
            val originalSizeString = if (w > 0 && h > 0) "${w}x$h" else "-1"
            builder.putString("originalImageSize", originalSizeString)
    
            val uw = uploadedImageSize?.width ?: 0
            val uh = uploadedImageSize?.height ?: 0
            val uploadedSizeString = if (uw > 0 && uh > 0) "${uw}x${uh}" else "-1"
            builder.putString("uploadedImageSize", uploadedSizeString)
    
            val rw = resultImageSize?.width ?: 0
            val rh = resultImageSize?.height ?: 0
            val resultSizeString = if (rw > 0 && rh > 0) "${rw}x${rh}" else "-1"
            builder.putString("resultImageSize", resultSizeString)
    
            builder.putString("cropOrType", cropOrType)
            // A missing processing time is sent as the string "-1", while a present one is sent as
            // the Long object.
            builder.putObject("serverProcessingTime", processingTime ?: "-1")
    
            // Only the last path segment of the picture URI is sent. An empty URI, as judged by
            // UtilsCommon.isUriEmpty, sends null, and the !! is reached only after that check
            // passes.
            builder.putString("uploadedUrl",
                if (UtilsCommon.isUriEmpty(pictureUri)) null else pictureUri!!.lastPathSegment)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "photo_selected". Two of its keys choose between a caller value and a fallback.
         */
        @JvmStatic fun logPhotoSelected(context: Context?, legacyId: String?, type: String?, sourceLegacyId: String?, source: PhotoSelectedFor,
                                        selectedBefore: Int, imageNum: Int, tag: String?, isCompositionPhoto: String?, flow: String?) {
            val eventName = "photo_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(legacyId))
            builder.putString("from", type)
            builder.putString("localId", sourceLegacyId)
            // An explicit isCompositionPhoto value wins. When it is null, the source enum's
            // compositionSupport is used, which is "composition" for Composition and null for the
            // other constants.
            builder.putString("isCompositionModelOrIws", if (isCompositionPhoto == null) source.compositionSupport else isCompositionPhoto)
            // When flow is non-null, the text "recent" replaces the selectedBefore count, whatever
            // flow holds.
            builder.putObject("selectedBeforeOrRecent", if (flow == null) selectedBefore else "recent")
            builder.params.values.put("imageNum", imageNum.toString())
            builder.putString("tag", tag)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "pushext_received" for an incoming push. It attaches the current notification
         * status from getNotificationStatus, so that status may exceed 40 characters, as explained
         * there.
         */
        @JvmStatic fun logPushextReceived(context: Context?, isValid: Boolean, notifyId: String?, type: String?, url: String?, activePushCount: Int?) {
            val eventName = "pushext_received"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putBoolean("valid", isValid)
            builder.putString("v1", notifyId)
            builder.putString("v2", type)
            builder.putString("action", url)
            builder.putObject("activePushCount", activePushCount)
            builder.putString("notificationStatus", getNotificationStatus(context))
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "pushext_download_done", which reuses the keys v1, v2 and action of the received
         * event for the id, the type and the download result.
         */
        @JvmStatic fun logPushextDownloadDone(context: Context?, isSuccess: Boolean, notifyId: String?, type: String?, result: String?) {
            val eventName = "pushext_download_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putBoolean("downloaded", isSuccess)
            builder.putString("v1", notifyId)
            builder.putString("v2", type)
            builder.putString("action", result)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_show_original". pressedTime is the press duration in milliseconds,
         * stored as decimal text.
         */
        @JvmStatic fun logShowOriginal(context: Context?, encodeUrl: String?, ms: Long, from: String?) {
            val eventName = "composition_show_original"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(encodeUrl))
            builder.params.values.put("pressedTime", ms.toString())
            builder.putString("from", from)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "tutorial_shown". The screen name comes from AnalyticsUtils.getComponentScreenName
         * for the given activity rather than from the caller.
         */
        @JvmStatic fun logTutorialShown(activity: Activity, tutorialName: String?, legacyId: String?) {
            val eventName = "tutorial_shown"
            val am = AnalyticsWrapper.getAnalyticManager(activity)
            val builder = EventParams.builder()
            builder.putString("tutorialName", tutorialName)
            builder.putString("screenName", AnalyticsUtils.getComponentScreenName(activity))
            builder.putString("templateLegacyId", toAnalyticsValue(legacyId))
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "please_rate" with dialogNativeOrCustom always set to "native". nativeState is the
         * enum's ordinal, so reordering the review state constants changes the numbers sent for
         * the same states.
         */
        @JvmStatic fun logPleaseRate(context: Context?, googleReviewState: RateUsDialogFragment.GoogleReviewState) {
            val eventName = "please_rate"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("dialogNativeOrCustom", "native")
            builder.params.values.put("nativeState", googleReviewState.ordinal.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "check_version" with the given status and hash, plus device facts: low-memory
         * flag, blacklist flag, total RAM and first install time.
         */
        @JvmStatic fun logCheckVersion(context: Context?, isHacked: Boolean, param: String?) {
            val eventName = "check_version"
            var firstInstallTime: Long = 0
            try {
                val packageName = context!!.packageName
                // If the package info lookup throws NameNotFoundException, the error is logged and
                // appInstallTime is sent as "0".
                firstInstallTime = context.packageManager.getPackageInfo(packageName, 0).firstInstallTime
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Could not find app install time.", e)
            }
    
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("status", if (isHacked) "hacked" else "legal")
            builder.putString("hash", param)
    
            builder.putString("isLowMemory", if (UtilsCommon.isLowMemory(context)) "1" else "0")
            builder.putBoolean("isBlacklisted", UtilsCommon.isBlacklisted(context))
            // Integer division into mebibytes. For example, 3,221,225,472 bytes gives 3072, and
            // any remainder under 1 MiB is dropped.
            val totalRam = UtilsCommon.getTotalRamBytes(context) / (1024L * 1024L) // MB
            builder.params.values.put("totalRamMB", totalRam.toString())
            builder.params.values.put("appInstallTime", firstInstallTime.toString())
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "config_request". isHead is the word "head" or "get", naming the request kind.
         */
        @JvmStatic fun logConfigRequest(context: Context?, head: Boolean) {
            val eventName = "config_request"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("isHead", if (head) "head" else "get")
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "config_received" with the config id and the HTTP status as decimal text. isHead
         * uses the same words as in config_request.
         */
        @JvmStatic fun logConfigReceived(context: Context?, head: Boolean, configId: String?, httpStatusCode: Int) {
            val eventName = "config_received"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("isHead", if (head) "head" else "get")
            builder.putString("configId", configId)
            builder.params.values.put("httpStatusCode", httpStatusCode.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "config_receive_failed" with the duration as text. statusCode is put as an object,
         * so it can be null when no response code is known.
         */
        @JvmStatic fun logConfigReceiveFailed(context: Context?, head: Boolean, duration: Long, statusCode: Int?, description: String?) {
            val eventName = "config_receive_failed"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("isHead", if (head) "head" else "get")
            builder.params.values.put("duration", duration.toString())
            builder.putObject("statusCode", statusCode)
            builder.putString("description", description)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_login_skip". from and methodOfReturn may be null, but owner must be
         * non-null, because the !! operator throws otherwise.
         */
        @JvmStatic fun logCompositionLoginSkip(context: Context?, from: CompositionLoginActivity.From?, methodOfReturn: MethodOfReturn?, owner: LoginScreenOwner?) {
            val eventName = "composition_login_skip"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", (if (from == null) null else from.value))
            builder.putString("methodOfReturn", methodOfReturn?.value)
            builder.putString("owner", owner!!.value)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_login_error" with the stage at which the login failed and the error
         * text. from may be null.
         */
        @JvmStatic fun logCompositionLoginError(context: Context?, from: CompositionLoginActivity.From?, owner: LoginScreenOwner, loginStage: String?, error: String?) {
            val eventName = "composition_login_error"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", (if (from == null) null else from.value))
            builder.putString("owner", owner.value)
            builder.putString("loginStage", loginStage)
            builder.putString("error", error)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_login_shown". It calls sendEvent without the third argument, unlike
         * most methods here.
         */
        @JvmStatic fun logCompositionLoginShown(context: Context?, from: CompositionLoginActivity.From?, owner: LoginScreenOwner) {
            val eventName = "composition_login_shown"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", (if (from == null) null else from.value))
            builder.putString("owner", owner.value)
            am.sendEvent(eventName, builder.params)
        }
    
        /**
         * Forwards to logAdsClick, using the activity's screen name from
         * AnalyticsUtils.getScreenName as activityName.
         */
        @JvmStatic fun logAdsClickForActivity(activity: Activity, isBanner: String?, type: String?, reqId: Int?) {
            logAdsClick(activity, AnalyticsUtils.getScreenName(activity), isBanner, type, null)
        }
    
        /**
         * Sends "ads_click". The isBanner argument is passed through stripAdAppPrefix and sent as
         * unitId.
         */
        @JvmStatic fun logAdsClick(context: Context?, screenName: String?, isBanner: String?, type: String?, reqId: Int?) {
            val eventName = "ads_click"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("activityName", screenName)
            builder.putString("unitId", stripAdAppPrefix(isBanner))
            builder.putString("from", type)
            builder.putObject("adProcessingNumber", reqId)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Removes a leading "ca-app-pub-" from an ad unit id. For example, "ca-app-pub-123/456"
         * becomes "123/456". Ids without the prefix, and null, come back unchanged.
         */
        @JvmStatic fun stripAdAppPrefix(id: String?): String? {
    
                var result = id
                val prefix = "ca-app-pub-"
                if (id != null) {
                    if (id.startsWith(prefix)) {
                        result = id.substring(prefix.length)
                    }
                }
    
            return result
        }
    
        /**
         * Shortcut that sends button_tapped for an activity with only the action. The screen name
         * comes from AnalyticsUtils.getComponentScreenName.
         */
        @JvmStatic fun logButtonTappedForActivity(activity: Activity, id: String?) {
            logButtonTapped(activity, id, AnalyticsUtils.getComponentScreenName(activity), null, null, null, null, null)
        }
    
        /**
         * Same as the activity shortcut but with extras v2 to v4. v5 and v6 are null.
         */
        @JvmStatic fun logButtonTappedWithExtras(activity: Activity, action: String?, extraV2: String?, extraV3: String?, extraV4: String?) {
            logButtonTapped(activity, action, AnalyticsUtils.getComponentScreenName(activity), extraV2, extraV3, extraV4, null, null)
        }
    
        /**
         * Activity shortcut that passes all five extras through.
         */
        @JvmStatic fun logButtonTappedWithAllExtras(activity: Activity, action: String?, extraV2: String?, extraV3: String?, extraV4: String?, extraV5: String?, extraV6: String?) {
            logButtonTapped(activity, action, AnalyticsUtils.getComponentScreenName(activity), extraV2, extraV3, extraV4, extraV5, extraV6)
        }
    
        /**
         * Shortcut for callers that already know the screen name. All extras are null.
         */
        @JvmStatic fun logButtonTappedForScreen(context: Context?, action: String?, screenName: String?) {
            logButtonTapped(context, action, screenName, null, null, null, null, null)
        }
    
        /**
         * The single place where "button_tapped" is built. Every shortcut above ends here, and
         * every extra is put even when null.
         */
        @JvmStatic fun logButtonTapped(context: Context?, action: String?, screenName: String?, extraV2: String?, extraV3: String?, extraV4: String?, extraV5: String?, extraV6: String?) {
            val eventName = "button_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("action", action)
            builder.putString("screenName", screenName)
            builder.putString("extraV2", extraV2)
            builder.putString("extraV3", extraV3)
            builder.putString("extraV4", extraV4)
            builder.putString("extraV5", extraV5)
            builder.putString("extraV6", extraV6)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
    
        /**
         * Runs when the app goes to the background. It stores the current time, sends
         * "app_enter_background", and then runs the shared idle tasks.
         */
        @JvmStatic fun logAppEnterBackground(context: Context?, componentFullName: String?, reason: String?, isInBackground: Boolean) {
            var simpleName: String? = null
            if (!TextUtils.isEmpty(componentFullName)) {
                // The screen name is resolved only for a non-empty component name, otherwise it
                // stays null. The !! is reached only after the emptiness check.
                simpleName = AnalyticsUtils.resolveScreenName(context, componentFullName!!)
            }
            // The context must be non-null, because !! throws otherwise. The timestamp goes into
            // the same "VMAnalyticProv" preferences that hold the session index, and apply()
            // writes it asynchronously.
            val sp = context!!.getSharedPreferences("VMAnalyticProv", Context.MODE_PRIVATE)
            sp.edit()
                .putLong("prefs_session_time", System.currentTimeMillis())
                .apply()
    
            val eventName = "app_enter_background"
            val builder = EventParams.builder()
            builder.putString("screenName", simpleName)
            builder.putString("reason", reason)
            builder.putString("activityFullName", componentFullName)
    
            val params = builder.params
            // isInBackground is passed as sendEvent's third argument, where most other methods
            // here pass false.
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(eventName, params, isInBackground)
    
            // The idle runnables run synchronously on the calling thread and in list order, after
            // the event has been handed to the manager. An exception from one of them stops the
            // ones after it.
            for (runnable in PhotoLab.idleRunnables) {
                runnable.run()
            }
        }
    
        /**
         * Sends "composition_login_done". The arguments map to keys as named in the code:
         * authToken goes to userId, substring to name, name to gender and i to age.
         */
        @JvmStatic fun logCompositionLoginDone(context: Context?, from: CompositionLoginActivity.From?, provider: SocialProvider?, email: String?, authToken: String?, substring: String?, name: String?, i: String?) {
            val eventName = "composition_login_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", (if (from == null) null else from.value))
            // provider must be non-null, because !! throws otherwise. The enum constant's name is
            // sent, not a custom value.
            builder.putString("provider", provider!!.name)
            builder.putString("email", email)
            builder.putString("userId", authToken)
            builder.putString("name", substring)
            builder.putString("gender", name)
            builder.putString("age", i)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "effect_views". idList is put as an object, so the CharSequence is passed on as it
         * is.
         */
        @JvmStatic fun logEffectViews(context: Context?, from: String?, groupName: String?, idList: CharSequence?) {
            val eventName = "effect_views"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", from)
            builder.putString("category_id", groupName)
            builder.putObject("idList", idList)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "back_button". from is "up" when the toolbar up button was used and "back"
         * otherwise.
         */
        @JvmStatic fun logBackButton(context: Context?, backButton: Boolean, screenName: String?) {
            val eventName = "back_button"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("screenName", screenName)
            builder.putString("from", if (backButton) "up" else "back")
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Forwards to logMenuItemTapped with the activity's component screen name. A null activity
         * is passed on to both calls.
         */
        @JvmStatic fun logMenuItemTappedForActivity(activity: Activity?, action: String?, menuName: String?, content: String?, uid: String?) {
            logMenuItemTapped(activity, action, menuName, AnalyticsUtils.getComponentScreenName(activity), content, uid)
        }
    
        /**
         * Sends "menu_item_tapped" with the action, menu, screen, content and uid, each put as
         * given.
         */
        @JvmStatic fun logMenuItemTapped(context: Context?, action: String?, menuName: String?, screenName: String?, content: String?, uid: String?) {
            val eventName = "menu_item_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("action", action)
            builder.putString("menuName", menuName)
            builder.putString("screenName", screenName)
            builder.putString("content", content)
            builder.putString("uid", uid)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "photo_uploaded". The response URL is reduced to its file name without the
         * extension.
         */
        @JvmStatic fun logPhotoUploaded(context: Context?, status: Int, responseUrl: String?, localIdentifier: String?) {
            var responseUrl = responseUrl
            try {
                if (TextUtils.isEmpty(responseUrl)) {
                    responseUrl = null
                } else {
                    // keep only the file name without its extension
                    val lastSlashIdx = responseUrl!!.lastIndexOf('/')
                    val lastDotIdx = responseUrl.lastIndexOf('.')
                    // Takes the text between the last slash and the last dot, so a URL ending in
                    // "/a/b/photo.jpg" gives "photo". If the last dot comes before the last slash,
                    // or there is no dot, substring throws, the empty catch swallows the
                    // exception, and the unchanged URL is sent.
                    responseUrl = responseUrl.substring(lastSlashIdx + 1, lastDotIdx)
                }
            } catch (t: Throwable) {
            }
            val eventName = "photo_uploaded"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("httpStatusCode", status.toString())
            builder.putString("url", responseUrl)
            builder.putString("localIdentifier", localIdentifier)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "stickers_tab_sticker_effect_apply". The effect id goes under compositionId, and
         * success is "1" or "0".
         */
        @JvmStatic fun logStickerEffectApply(context: Context?, isSuccess: Boolean, effectId: Int) {
            val eventName = "stickers_tab_sticker_effect_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
    
                builder.params.values.put("compositionId", effectId.toString())
            builder.params.values.put("success", (if (isSuccess) 1 else 0).toString())
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "stickers_tab_exported". count is always sent. combo_ids is added only when there
         * are items.
         */
        @JvmStatic fun logStickersExported(context: Context?, success: Boolean, items: Collection<WAImage>) {
            val eventName = "stickers_tab_exported"
            val builder = EventParams.builder()
            builder.params.values.put("success", (if (success) 1 else 0).toString())
            val count = items.size
            builder.params.values.put("count", count.toString())
            if (!UtilsCommon.isNullOrEmpty(items)) {
                // A TreeSet of strings removes duplicates and sorts by text, not by number. For
                // example, combo ids 9, 10 and 9 give "10,9".
                val ids: TreeSet<String>? = TreeSet<String>()
                for (s: WAImage in items) {
                    ids!!.add(s.comboId.toString())
                }
                builder.putString("combo_ids", TextUtils.join(",", ids!!))
            }
    
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "similar_photos_received". The arguments map to keys as the code has them: the
         * request id goes under count and the request time under localIdentifier.
         */
        @JvmStatic fun logSimilarPhotosReceived(context: Context?, success: Boolean, statusCode: Int, error: String?, photoLabBackendRequestId: String?, photoLabBackendRequestTime: String?) {
            val eventName = "similar_photos_received"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
    
            builder.params.values.put("success", (if (success) 1 else 0).toString())
            builder.putString("httpStatusCode", Integer.toString(statusCode))
            builder.putString("exceptionDescription", error)
            builder.putString("count", photoLabBackendRequestId)
            builder.putString("localIdentifier", photoLabBackendRequestTime)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "photo_chooser_search_tapped", with the query under the key "iws".
         */
        @JvmStatic fun logPhotoChooserSearchTapped(context: Context?, query: String?) {
            val eventName = "photo_chooser_search_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("iws", query)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "photo_chooser_tag_search_done". The query goes under tag_name, the request place
         * under from, and the local identifier under iws.
         */
        @JvmStatic fun logPhotoChooserTagSearchDone(context: Context?, query: String?, requestPlace: String?, photoLabBackendRequestLocalIdentifier: String?) {
            val eventName = "photo_chooser_tag_search_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("tag_name", query)
            builder.putString("from", requestPlace)
            builder.putString("iws", photoLabBackendRequestLocalIdentifier)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "doll_style_selected" with from always "tab". dollStyleSelected further down sends
         * an event of the same name with different keys.
         */
        @JvmStatic fun logDollStyleSelected(context: Context?, tabLegacyId: String?, styleId: Int, variantId: Int, position: Int) {
            val eventName = "doll_style_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("style_id", styleId.toString())
            builder.params.values.put("variant_id", variantId.toString())
            builder.params.values.put("position", position.toString())
            builder.putString("from", "tab")
            builder.putString("tab_legacy_id", tabLegacyId)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * state is "1" for true, "2" for false and null when flow is null.
         */
        @JvmStatic fun logStickersTabButtonTapped(context: Context?, actionType: String?, flow: Boolean?) {
            val eventName = "stickers_tab_button_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("action", actionType)
            builder.putString("state", flow?.let { if (flow) "1" else "2" })
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "photo_chooser_tab_selected" with the normalized legacy id.
         */
        @JvmStatic fun logPhotoChooserTabSelected(context: Context?, legacyId: String?) {
            val eventName = "photo_chooser_tab_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(legacyId))
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "doll_layout_selected". The arguments go to keys as the code has them: idx to
         * layout_id, id to style_id and indexTemplate to variant_id.
         */
        @JvmStatic fun logDollLayoutSelected(context: Context?, idx: Int, id: Int, indexTemplate: Int) {
            val eventName = "doll_layout_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("layout_id", idx.toString())
            builder.params.values.put("style_id", id.toString())
            builder.params.values.put("variant_id", indexTemplate.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "neuro_portrait_layout_before_apply". The template and type values are passed to
         * StringUtils.addTwoParams, and the source type is sent as its enum value string.
         */
        @JvmStatic fun logNeuroPortraitLayoutBeforeApply(
            context: Context?,
            templateLegacyId: String?,
            type: String?,
            postprocessingIndex: Int,
            tabLegacyId: String?,
            type2: PostprocessingSourceType,
            trackingInfo: String?,
            reqId: Int?
        ) {
            val eventName = "neuro_portrait_layout_before_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            StringUtils.addTwoParams(templateLegacyId, builder, "templateLegacyId", type, "postprocessingTemplateLegacyId")
            builder.params.values.put("postprocessingIndex", postprocessingIndex.toString())
            builder.putString("tabLegacyId", toAnalyticsValue(tabLegacyId))
            builder.putString("type", type2.value)
            builder.putString("trackingInfo", trackingInfo)
    
                builder.putObject("adProcessingNumber", null)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "neuro_portraits_style_apply". The neuro type is normalized under styleId, and the
         * number is sent as decimal text under comboId.
         */
        @JvmStatic fun logNeuroPortraitsStyleApply(context: Context?, neuroType: String?, neuroNumber: Int, isSuccess: Boolean, encodeUrl: String?, trackingInfo: String?) {
            val eventName = "neuro_portraits_style_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("styleId", toAnalyticsValue(neuroType))
            builder.params.values.put("comboId", neuroNumber.toString())
            builder.putBoolean("success", isSuccess)
            builder.putString("localId", encodeUrl)
            builder.putString("trackingInfo", trackingInfo)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "neuro_portrait_style_before_apply", the pre-apply counterpart of the style apply
         * event, with the same styleId and comboId keys.
         */
        @JvmStatic fun logNeuroPortraitStyleBeforeApply(context: Context?, type: String?, idx: Int) {
            val eventName = "neuro_portrait_style_before_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("styleId", toAnalyticsValue(type))
            builder.params.values.put("comboId", idx.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "construct_before_apply" for a construct step. logConstructBeforeApply sends an
         * event of the same name with reqId in place of adProcessingNumber and without
         * trackingInfo.
         */
        @JvmStatic fun logPostprocessingBeforeApply(
            context: Context?,
            compositionId: String?,
            index: Int,
            legacyId: String?,
            totalIndext: Int,
            resultEvent: ProcessingResultEvent?,
            reqId: Int?
        ) {
            // trackingInfo is sent only when a result event exists and has a remote URI. Otherwise
            // it is null.
            val trackingInfo = if (resultEvent == null || resultEvent.remoteUri == null) null else resultEvent.trackingInfo
            val eventName = "construct_before_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("postprocessingTemplateLegacyId", toAnalyticsValue(compositionId))
            builder.params.values.put("stepIndex", index.toString())
    
                builder.putObject("adProcessingNumber", reqId)
            builder.putString("tabLegacyId", toAnalyticsValue(legacyId))
            builder.params.values.put("maxStepsIndex", totalIndext.toString())
            builder.putString("trackingInfo", trackingInfo)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "postprocessing_filter_effect_apply", which has the same keys as the neuro layout
         * event plus success.
         */
        @JvmStatic fun logPostprocessingFilterEffectApply(
            context: Context?,
            template: String?,
            type: String?,
            postprocessingIndex: Int,
            isSuccess: Boolean,
            tabLegacyId: String?,
            type2: PostprocessingSourceType,
            trackingInfo: String?
        ) {
            val eventName = "postprocessing_filter_effect_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            StringUtils.addTwoParams(template, builder, "templateLegacyId", type, "postprocessingTemplateLegacyId")
            builder.params.values.put("postprocessingIndex", postprocessingIndex.toString())
            builder.putBoolean("success", isSuccess)
            builder.putString("tabLegacyId", toAnalyticsValue(tabLegacyId))
            builder.putString("type", type2.value)
            builder.putString("trackingInfo", trackingInfo)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "postprocessing_draw_info". format is "2" for GIFs and "1" for everything else.
         */
        @JvmStatic fun logPostprocessingDrawInfo(context: Context?, compositionId: Long, infoUrl: String?, isGif: Boolean, srcUrl: String?, resultUrl: String?) {
            val eventName = "postprocessing_draw_info"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("composition_id", compositionId.toString())
            builder.putString("infoUrl", infoUrl)
            builder.params.values.put("format", (if (isGif) 2 else 1).toString())
            builder.putString("srcUrl", srcUrl)
            builder.putString("resultUrl", resultUrl)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "construct_effect_apply". The success key carries the isLast flag, and
         * trackingInfo follows the same remote URI rule as logPostprocessingBeforeApply.
         */
        @JvmStatic fun logConstructEffectApply(
            context: Context?,
            legacyId: String?,
            idx: Int,
            sourceLegacyId: String?,
            count: Int,
            resultEvent: ProcessingResultEvent?,
            reqId: Int?,
            isLast: Boolean
        ) {
            val trackingInfo = if (resultEvent == null || resultEvent.remoteUri == null) null else resultEvent.trackingInfo
            val eventName = "construct_effect_apply"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("postprocessingTemplateLegacyId", toAnalyticsValue(legacyId))
            builder.params.values.put("stepIndex", idx.toString())
    
                builder.putObject("adProcessingNumber", reqId)
            builder.putString("tabLegacyId", toAnalyticsValue(sourceLegacyId))
            builder.params.values.put("maxStepsIndex", count.toString())
            builder.putString("trackingInfo", trackingInfo)
            builder.putBoolean("success", isLast)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "construct_effect_done" with the caller's trackingInfo as given, and with
         * adProcessingNumber put as null.
         */
        @JvmStatic fun logConstructEffectDone(context: Context?, legacyId: String?, idx: Int, sourceLegacyId: String?, count: Int, trackingInfo: String?, reqId: Int?) {
            val eventName = "construct_effect_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("postprocessingTemplateLegacyId", toAnalyticsValue(legacyId))
            builder.params.values.put("stepIndex", idx.toString())
    
                builder.putObject("adProcessingNumber", null)
            builder.putString("tabLegacyId", toAnalyticsValue(sourceLegacyId))
            builder.params.values.put("maxStepsIndex", count.toString())
            builder.putString("trackingInfo", trackingInfo)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "stickers_kbd_editor_process_failed". stage must be non-null, because !! throws
         * before anything is sent. The step index and code are already strings.
         */
        @JvmStatic fun logStickersKbdEditorProcessFailed(context: Context?, compositionId: String?, templateLegacyId: String?, stepIndex: String?, stage: ProcessingStage?, code: String?, error: String?, errorType: String?) {
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(compositionId))
            builder.putString("templateLegacyId", toAnalyticsValue(templateLegacyId))
            builder.putString("stepIndex", stepIndex)
            builder.putString("stage", stage!!.value)
            builder.putString("statusCode", code)
            builder.putString("description", error)
            builder.putString("type", errorType)
            am.sendEvent("stickers_kbd_editor_process_failed", builder.params, false)
        }
    
        /**
         * Same keys and rules as the keyboard editor failure, but under the event name
         * "stickers_tab_process_failed".
         */
        @JvmStatic fun logStickersTabProcessFailed(context: Context?, compositionId: String?, templateLegacyId: String?, stepIndex: String?, stage: ProcessingStage?, code: String?, error: String?, errorType: String?) {
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(compositionId))
            builder.putString("templateLegacyId", toAnalyticsValue(templateLegacyId))
            builder.putString("stepIndex", stepIndex)
            builder.putString("stage", stage!!.value)
            builder.putString("statusCode", code)
            builder.putString("description", error)
            builder.putString("type", errorType)
            am.sendEvent("stickers_tab_process_failed", builder.params, false)
        }
    
        /** Sends one event; each value is sent as its text under its key, and null values are left out. */
        @JvmStatic fun sendNamedEvent(context: Context?, eventName: String, vararg params: Pair<String, Any?>) {
            val builder = EventParams.builder()
            for ((key, value) in params) {
                // Booleans become "1" or "0" before they are put. Every other value, including
                // numbers and enums, goes to putObject as it is.
                builder.putObject(key, if (value is Boolean) (if (value) "1" else "0") else value)
            }
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(eventName, builder.params, false)
        }

        // Events logged under the names the callers use.
        @JvmStatic fun webTagsViews(context: Context?, tagsViews: CharSequence?, tab: Any?) =
            sendNamedEvent(context, "web_tags_views", "tab" to tab, "idList" to tagsViews)
        /**
         * Sends "tag_searched" with the query, its source and the tab.
         */
        @JvmStatic fun tagSearched(context: Context?, query: String?, source: String?, tab: Any?) =
            sendNamedEvent(context, "tag_searched", "query" to query, "source" to source, "tab" to tab)
        /**
         * Shares the event name "tag_search_done" with logTagSearchDone but sends query, source,
         * tab, offset and count instead.
         */
        @JvmStatic fun sendTagSearchEvent(context: Context?, query: String?, source: String?, tab: Any?, offset: Any?, count: Any?) =
            sendNamedEvent(context, "tag_search_done", "query" to query, "source" to source, "tab" to tab, "offset" to offset, "count" to count)
        /**
         * Sends "tags_requested" with only the tab.
         */
        @JvmStatic fun sendTagsRequestedEvent(context: Context?, tab: Any?) =
            sendNamedEvent(context, "tags_requested", "tab" to tab)
        @JvmStatic fun searchFieldClicked(context: Context?, tab: Any?) =
            sendNamedEvent(context, "search_field_clicked", "tab" to tab)
        /**
         * Sends "banner_shown" with the folder, placement, id and reason.
         */
        @JvmStatic fun bannerShown(context: Context?, folder: String?, placement: String?, id: String?, reason: Any?) =
            sendNamedEvent(context, "banner_shown", "folder" to folder, "placement" to placement, "id" to id, "reason" to reason)
        /**
         * position and reqId are passed to putObject as Int objects, so a null reqId is treated by
         * putObject like any other null.
         */
        @JvmStatic fun compositionSelected(context: Context?, compositionId: String?, position: Int, tabLegacyId: Any?, reqId: Int?) =
            sendNamedEvent(context, "composition_selected", "compositionId" to toAnalyticsValue(compositionId), "position" to position, "tabLegacyId" to tabLegacyId, "reqId" to reqId)
        /**
         * Sends "construct_variant_deleted" with the step and the highest step index.
         */
        @JvmStatic fun deleteConstructVariant(context: Context?, stepIndex: Int, maxStepsIndex: Int) =
            sendNamedEvent(context, "construct_variant_deleted", "stepIndex" to stepIndex, "maxStepsIndex" to maxStepsIndex)
        /**
         * accepted becomes "1" or "0" through the Boolean rule in sendNamedEvent.
         */
        @JvmStatic fun dispatchResubscribeDone(context: Context?, accepted: Boolean, sku: String?, token: String?) =
            sendNamedEvent(context, "resubscribe_done", "accepted" to accepted, "sku" to sku, "token" to token)
        @JvmStatic fun dispatchResubscribeShown(context: Context?, sku: String?, token: String?) =
            sendNamedEvent(context, "resubscribe_shown", "sku" to sku, "token" to token)
        /**
         * Sends "doll_style_clicked" with the tab, style, variant and position.
         */
        @JvmStatic fun dollStyleClicked(context: Context?, tabId: Any?, styleComboId: Any?, variantComboId: Any?, position: Int) =
            sendNamedEvent(context, "doll_style_clicked", "tabId" to tabId, "styleComboId" to styleComboId, "variantComboId" to variantComboId, "position" to position)
        /**
         * Shares the event name "doll_style_selected" with logDollStyleSelected but sends combo
         * ids under different keys.
         */
        @JvmStatic fun dollStyleSelected(context: Context?, layoutComboId: Any?, styleComboId: Any?, variantComboId: Any?) =
            sendNamedEvent(context, "doll_style_selected", "layoutComboId" to layoutComboId, "styleComboId" to styleComboId, "variantComboId" to variantComboId)
        @JvmStatic fun editMaskTapped(context: Context?, from: String?) =
            sendNamedEvent(context, "edit_mask_tapped", "from" to from)
        /**
         * The owner flag is sent as "1" when the current user owns the composition and "0"
         * otherwise.
         */
        @JvmStatic fun logAddCommentTapped(context: Context?, compositionId: String?, isMeOwner: Boolean) =
            sendNamedEvent(context, "add_comment_tapped", "compositionId" to toAnalyticsValue(compositionId), "owner" to isMeOwner)
        @JvmStatic fun logAddDescription(context: Context?, compositionId: String?) =
            sendNamedEvent(context, "add_description", "compositionId" to toAnalyticsValue(compositionId))
        /**
         * owner?.value gives null when no CommentOwner is passed. For example,
         * CommentOwner.ComboAuthor is sent as "combo".
         */
        @JvmStatic fun logAddReport(context: Context?, commentId: Any?, owner: CommentOwner?) =
            sendNamedEvent(context, "comment_report", "commentId" to commentId, "owner" to owner?.value)
        /**
         * Sends "comment_delete" with the same commentId and owner keys as the report event.
         */
        @JvmStatic fun logDeleteComment(context: Context?, commentId: Any?, owner: CommentOwner?) =
            sendNamedEvent(context, "comment_delete", "commentId" to commentId, "owner" to owner?.value)
        /**
         * Sends "comment_edit" keyed by the normalized composition id and the owner value.
         */
        @JvmStatic fun logEditComment(context: Context?, compositionId: String?, owner: CommentOwner?) =
            sendNamedEvent(context, "comment_edit", "compositionId" to toAnalyticsValue(compositionId), "owner" to owner?.value)
        @JvmStatic fun logEditCommentTapped(context: Context?, compositionId: String?, owner: CommentOwner?) =
            sendNamedEvent(context, "comment_edit_tapped", "compositionId" to toAnalyticsValue(compositionId), "owner" to owner?.value)
        /**
         * Sends "comment_reply_tapped" with the composition id, comment id and owner value.
         */
        @JvmStatic fun logReplyCommentTapped(context: Context?, compositionId: String?, commentId: Any?, owner: CommentOwner?) =
            sendNamedEvent(context, "comment_reply_tapped", "compositionId" to toAnalyticsValue(compositionId), "commentId" to commentId, "owner" to owner?.value)
        /**
         * Sends "comment_create". The owner flag becomes "1" or "0", and length and parentId pass
         * through as objects.
         */
        @JvmStatic fun logCommentCreate(context: Context?, compositionId: String?, isMeOwner: Boolean, length: Int, parentId: Any?) =
            sendNamedEvent(context, "comment_create", "compositionId" to toAnalyticsValue(compositionId), "owner" to isMeOwner, "length" to length, "parentId" to parentId)
        @JvmStatic fun logCompositionAction(context: Context?, action: String?, screenName: String?, state: Any?, compositionId: String?, userId: String?, source: String? = null, tag: String? = null) =
            sendNamedEvent(context, "composition_action", "action" to action, "screenName" to screenName, "state" to state, "compositionId" to compositionId, "userId" to userId, "source" to source, "tag" to tag)
        /**
         * pinned becomes "1" or "0". position is put as an Int object.
         */
        @JvmStatic fun share_photo_pinned(context: Context?, pinned: Boolean, position: Int, trackingInfo: String?) =
            sendNamedEvent(context, "share_photo_pinned", "pinned" to pinned, "position" to position, "trackingInfo" to trackingInfo)
        /**
         * Sends "favourite_action". Unlike the comment events, the composition id is not
         * normalized here.
         */
        @JvmStatic fun logFavouriteAction(context: Context?, action: Any?, menuName: String?, screenName: String?, compositionId: String?, userId: String?) =
            sendNamedEvent(context, "favourite_action", "action" to action, "menuName" to menuName, "screenName" to screenName, "compositionId" to compositionId, "userId" to userId)
        @JvmStatic fun logCompositionComplaint(context: Context?, compositionId: String?) =
            sendNamedEvent(context, "composition_complaint", "compositionId" to toAnalyticsValue(compositionId))
        @JvmStatic fun logCompositionDelete(context: Context?, compositionId: String?) =
            sendNamedEvent(context, "composition_delete", "compositionId" to toAnalyticsValue(compositionId))
        /**
         * Sends "draw_info". success becomes "1" or "0", and the to and from names keep their
         * order as given.
         */
        @JvmStatic fun logDrawInfo(context: Context?, compositionId: Any?, toName: String?, success: Boolean, fromName: String?, info: Any?) =
            sendNamedEvent(context, "draw_info", "compositionId" to compositionId, "to" to toName, "success" to success, "from" to fromName, "info" to info)
        /**
         * Sends "google_review_state" with the state as an object, unlike logPleaseRate, which
         * sends an ordinal.
         */
        @JvmStatic fun logGoogleReviewState(context: Context?, state: Any?) =
            sendNamedEvent(context, "google_review_state", "state" to state)
        /**
         * Sends an event with no parameters. An empty vararg leaves the builder empty.
         */
        @JvmStatic fun logNeuroPortraitLayoutScreenShown(context: Context?) =
            sendNamedEvent(context, "neuro_portrait_layout_screen_shown")
        @JvmStatic fun logPhotoChooserSourceSelected(context: Context?, source: String?) =
            sendNamedEvent(context, "photo_chooser_source_selected", "source" to source)
        /**
         * The edit flag goes under the key "edit" as "1" or "0". Both legacy ids are normalized.
         */
        @JvmStatic fun logPostprocessingPhotoChooserShown(context: Context?, templateLegacyId: String?, postprocessingTemplateLegacyId: String?, isEdit: Boolean) =
            sendNamedEvent(context, "postprocessing_photo_chooser_shown", "templateLegacyId" to toAnalyticsValue(templateLegacyId),
                "postprocessingTemplateLegacyId" to toAnalyticsValue(postprocessingTemplateLegacyId), "edit" to isEdit)
        /**
         * All four values are already strings. The new count is sent under the key "new".
         */
        @JvmStatic fun logProfileCounterClick(context: Context?, label: String?, my: String?, count: String?, newCount: String?) =
            sendNamedEvent(context, "profile_counter_click", "label" to label, "my" to my, "count" to count, "new" to newCount)
        @JvmStatic fun logPurchaseEvent(context: Context?, action: String?, from: String?) =
            sendNamedEvent(context, "purchase_event", "action" to action, "from" to from)
        @JvmStatic fun logShareDialogShown(context: Context?, compositionId: Any?, shareType: Any?) =
            sendNamedEvent(context, "share_dialog_shown", "compositionId" to compositionId, "type" to shareType)
        /**
         * description is cut to 40 characters with truncateTo40 before it is sent.
         */
        @JvmStatic fun logTutorialError(context: Context?, tutorial: String?, screenName: String?, statusCode: Any?, description: String?, legacyId: String?) =
            sendNamedEvent(context, "tutorial_error", "tutorial" to tutorial, "screenName" to screenName, "statusCode" to statusCode,
                "description" to truncateTo40(description), "legacyId" to toAnalyticsValue(legacyId))
        /**
         * The three go-pro banner events share the same two keys and differ only by name: shown,
         * accept and skip.
         */
        @JvmStatic fun onGoProBannerShown(context: Context?, legacyId: String?, from: String?) =
            sendNamedEvent(context, "go_pro_banner_shown", "legacyId" to toAnalyticsValue(legacyId), "from" to from)
        @JvmStatic fun onGoProBannerAccept(context: Context?, legacyId: String?, from: String?) =
            sendNamedEvent(context, "go_pro_banner_accept", "legacyId" to toAnalyticsValue(legacyId), "from" to from)
        @JvmStatic fun onGoProBannerSkip(context: Context?, legacyId: String?, from: String?) =
            sendNamedEvent(context, "go_pro_banner_skip", "legacyId" to toAnalyticsValue(legacyId), "from" to from)
        /**
         * thumbsUp is sent under "like" as "1" or "0".
         */
        @JvmStatic fun onNeuroPortraitVoteDone(context: Context?, styleId: String?, comboId: Int, thumbsUp: Boolean, trackingInfo: String?) =
            sendNamedEvent(context, "neuro_portrait_vote_done", "styleId" to toAnalyticsValue(styleId), "comboId" to comboId, "like" to thumbsUp, "trackingInfo" to trackingInfo)
        /**
         * Sends "neuro_portrait_poll_shown" with no parameters.
         */
        @JvmStatic fun onScreenNeuroPortraitPoll(context: Context?) =
            sendNamedEvent(context, "neuro_portrait_poll_shown")
        @JvmStatic fun screenNeuroPortraitsStyle(context: Context?) =
            sendNamedEvent(context, "neuro_portraits_style_shown")
        /**
         * Sends "postprocessing_draw_cancel" with only the composition id.
         */
        @JvmStatic fun postprocessingDrawCancel(context: Context?, compositionId: Any?) =
            sendNamedEvent(context, "postprocessing_draw_cancel", "compositionId" to compositionId)
        /**
         * Sends "stickers_result_action" with the action and one extra value.
         */
        @JvmStatic fun stickersResultAction(context: Context?, action: Any?, extra: Any?) =
            sendNamedEvent(context, "stickers_result_action", "action" to action, "extra" to extra)
        @JvmStatic fun styleApplied(context: Context?, styleId: Any?) =
            sendNamedEvent(context, "neuro_portrait_style_applied", "styleId" to styleId)
        @JvmStatic fun styleSelected(context: Context?, styleId: Any?) =
            sendNamedEvent(context, "neuro_portrait_style_selected", "styleId" to styleId)

        /**
         * The event argument is accepted but not put into the params. Only the ids, indexes and
         * reqId are sent.
         */
        @JvmStatic fun logConstructBeforeApply(context: Context?, legacyId: String?, stepIndex: Int, tabLegacyId: String?, maxStepsIndex: Int, event: Any?, reqId: Int?) =
            sendNamedEvent(context, "construct_before_apply", "postprocessingTemplateLegacyId" to toAnalyticsValue(legacyId), "stepIndex" to stepIndex,
                "tabLegacyId" to toAnalyticsValue(tabLegacyId), "maxStepsIndex" to maxStepsIndex, "reqId" to reqId)
        /**
         * postprocessing becomes "1" or "0". from and to are the two positions.
         */
        @JvmStatic fun logPhotoChooserReplace(context: Context?, postprocessing: Boolean, legacyId: String?, from: Int, to: Int) =
            sendNamedEvent(context, "photo_chooser_replace", "postprocessing" to postprocessing, "legacyId" to toAnalyticsValue(legacyId), "from" to from, "to" to to)
        /**
         * Sends "postprocessing_photo_selected". The legacy id is normalized, and the position is
         * put as an object.
         */
        @JvmStatic fun logPostProcessingPhotoSelected(context: Context?, legacyId: String?, source: Any?, localId: String?, position: Int) =
            sendNamedEvent(context, "postprocessing_photo_selected", "legacyId" to toAnalyticsValue(legacyId), "source" to source, "localId" to localId, "position" to position)
        /**
         * Sends "share_draw_button_tapped" with the composition id, the from value and the source.
         */
        @JvmStatic fun onShareDrawButtonTapped(context: Context?, compositionId: Any?, from: Any?, source: String?) =
            sendNamedEvent(context, "share_draw_button_tapped", "compositionId" to compositionId, "from" to from, "source" to source)

        /**
         * Sends a builder that the caller has already filled, under any name. Nothing is
         * normalized here.
         */
        @JvmStatic fun dispatchEvent(context: Context?, name: String, builder: EventParams.Builder) {
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(name, builder.params, false)
        }

        /**
         * Sends "composition_processing_start" with both ids normalized and the step index as
         * text.
         */
        @JvmStatic fun logCompositionProcessingStart(context: Context?, compositionId: String?, templateLegacyId: String?, stepIndex: Int) {
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(compositionId))
            builder.putString("templateLegacyId", toAnalyticsValue(templateLegacyId))
            builder.params.values.put("stepIndex", stepIndex.toString())
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("composition_processing_start", builder.params, false)
        }

        /**
         * A null code is sent as null rather than the text "null", because of the safe call.
         */
        @JvmStatic fun logCompositionResultUploadFailed(context: Context?, code: Int?, description: String?) {
            val builder = EventParams.builder()
            builder.putString("exceptionCode", code?.toString())
            builder.putString("exceptionDescription", description)
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("composition_result_upload_failed", builder.params, false)
        }

        /**
         * Sends "composition_login_active". userId is put as an object, so any id type is
         * accepted.
         */
        @JvmStatic fun logCompositionLoginActive(context: Context?, userId: Any?, userName: String?) {
            val builder = EventParams.builder()
            builder.putObject("userId", userId)
            builder.putString("name", userName)
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("composition_login_active", builder.params, false)
        }

        /** The mask editor opens for a web page; eventName names the page's event. */
        @JvmStatic fun dispatchLoadMasksEvent(context: Context?, eventName: String?) {
            // The given name is sent as the e_value parameter, and the event itself is always
            // named "load_masks".
            val builder = EventParams.builder()
            builder.putString("e_value", eventName)
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("load_masks", builder.params, false)
        }

        /**
         * Sends "construct_save_and_share". pro and toDevice go through putBoolean, while the two
         * step indexes are written as decimal text.
         */
        @JvmStatic fun logContructSaveShare(context: Context?, legacyId: String?, provider: String?, isPremiumUser: Boolean, toDevice: Boolean, stepIndex: Int, maxStepsIndex: Int) {
            val builder = EventParams.builder()
            builder.putString("legacyId", toAnalyticsValue(legacyId))
            builder.putString("provider", provider)
            builder.putBoolean("pro", isPremiumUser)
            builder.putBoolean("toDevice", toDevice)
            builder.params.values.put("stepIndex", stepIndex.toString())
            builder.params.values.put("maxStepsIndex", maxStepsIndex.toString())
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("construct_save_and_share", builder.params, false)
        }

        /**
         * The parameter hides the object's maxStepIndex field, so the value sent is the argument,
         * not the stored field.
         */
        @JvmStatic fun logNeuroPortraitEditorClosed(context: Context?, maxStepIndex: Int) {
            val builder = EventParams.builder()
            builder.params.values.put("maxStepsIndex", maxStepIndex.toString())
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("neuro_portrait_editor_closed", builder.params, false)
        }

        /**
         * Sends "postprocessing_save_and_share". Up to three postprocessing template ids are sent,
         * each normalized on its own, and unused ones stay null.
         */
        @JvmStatic fun logPostprocessingSaveAndShare(context: Context?, templateLegacyId: String?, provider: String?, baseType: String?, postprocessing1: String?, postprocessing2: String?, postprocessing3: String?) {
            val builder = EventParams.builder()
            builder.putString("templateLegacyId", toAnalyticsValue(templateLegacyId))
            builder.putString("provider", provider)
            builder.putString("baseType", baseType)
            builder.putString("postprocessingTemplateLegacyId1", toAnalyticsValue(postprocessing1))
            builder.putString("postprocessingTemplateLegacyId2", toAnalyticsValue(postprocessing2))
            builder.putString("postprocessingTemplateLegacyId3", toAnalyticsValue(postprocessing3))
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("postprocessing_save_and_share", builder.params, false)
        }

        /**
         * Sends "stickers_tab_back_button" with action always "back" and the screen name under
         * from.
         */
        @JvmStatic fun logStickersTabBackButton(context: Context?, screenName: String?) {
            val eventName = "stickers_tab_back_button"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("action", "back")
            builder.putString("from", screenName)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * provider is the readable app name from AppHelpers.getAppName when it is non-empty, and
         * the raw package name otherwise.
         */
        @JvmStatic fun logStickerShared(context: Context?, compositionId: Int, packageName: String?) {
            val appName = AppHelpers.getAppName(packageName)
            val eventName = "sticker_shared"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
                builder.params.values.put("compositionId", compositionId.toString())
                builder.putString("provider", if (!TextUtils.isEmpty(appName)) appName else packageName)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Both values use safe calls, so a null exception sends two null values instead of
         * throwing.
         */
        @JvmStatic fun logCompositionCreateFailed(context: Context?, exception: HttpException?) {
            val eventName = "composition_create_failed"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("exceptionCode", exception?.code?.toString())
            builder.putString("exceptionDescription", exception?.description)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_process_failed". stage is non-nullable here, unlike the sticker
         * failure events, so no !! is needed.
         */
        @JvmStatic fun logCompositionProcessFailed(
            context: Context?,
            compositionId: String?,
            templateLegacyId: String?,
            stepIndex: Int,
            stage: ProcessingStage,
            code: String?,
            error: String?
        ) {
            val eventName = "composition_process_failed"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            StringUtils.addTwoParams(compositionId, builder, "compositionId", templateLegacyId, "templateLegacyId")
            builder.params.values.put("stepIndex", stepIndex.toString())
            builder.putString("stage", stage.value)
            builder.putString("statusCode", code)
            builder.putString("description", error)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "composition_processing_finish" with the processing time as decimal text.
         */
        @JvmStatic fun logCompositionProcessingFinish(context: Context?, compositionId: String?, templateLegacyId: String?, stepIndex: Int, processingTime: Long) {
            val eventName = "composition_processing_finish"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            StringUtils.addTwoParams(compositionId, builder, "compositionId", templateLegacyId, "templateLegacyId")
            builder.params.values.put("stepIndex", stepIndex.toString())
            builder.params.values.put("processingTime", processingTime.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Success variant of "composition_result_uploaded": success is "1" and the URI is sent as
         * text.
         */
        @JvmStatic fun logCompositionResultUploaded(context: Context?, uri: Uri?) {
            val builder = EventParams.builder()
            builder.params.values.put("success", 1.toString())
            builder.putString("uri", uri?.toString())
            AnalyticsWrapper.getAnalyticManager(context).sendEvent("composition_result_uploaded", builder.params, false)
        }

        /**
         * Failure variant of the same event name: success is "0", and the Int argument is sent as
         * text under the same "uri" key, together with a description.
         */
        @JvmStatic fun logCompositionResultUploaded(context: Context?, uri: Int?, description: String?) {
            val eventName = "composition_result_uploaded"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("success", 0.toString())
            builder.putString("uri", uri?.toString())
            builder.putString("description", description)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * The follow flag chooses between two event names, "user_follow" and "user_unfollow", with
         * the same keys.
         */
        @JvmStatic fun logUserFollow(context: Context?, follow: Boolean, userId: Int, screenName: String?, proxyUserId: String?, targetUserId: Int) {
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val eventName = if (follow) "user_follow" else "user_unfollow"
            val builder = EventParams.builder()
            builder.params.values.put("targetUserId", targetUserId.toString())
            builder.putString("screenName", screenName)
            builder.putString("proxyUserId", proxyUserId)
            builder.params.values.put("user_id", userId.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "warning_dialog_done" with the dialog id, its type and the action taken.
         */
        @JvmStatic fun logWarningDialogDone(context: Context?, type: String?, id: String?, action: String?) {
            val eventName = "warning_dialog_done"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("id", id)
            builder.putString("type", type)
            builder.putString("action", action)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "profile_tab_selected". The feed item id is sent as user_id and the position as
         * count. tab and feedMode are put as enum objects.
         */
        @JvmStatic fun logProfileTabSelected(context: Context?, tab: ProfileTab?, my: Boolean, feedItemId: Int, position: Int, feedMode: FeedFragment.FeedMode?) {
            val userId = feedItemId
            val eventName = "profile_tab_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putObject("tab", tab)
            builder.putString("owner", if (my) "my" else "user")
            builder.params.values.put("user_id", userId.toString())
            builder.params.values.put("count", position.toString())
            builder.putObject("mode", feedMode)
            am.sendEvent(eventName, builder.params)
        }
    
        /**
         * camera is null when front is null. Otherwise it is "front" or "back". action is "change"
         * or "init".
         */
        @JvmStatic fun logStickersPhotoSelected(context: Context?, fromGallery: Boolean, beginTime: String?, front: Boolean?, change: Boolean, encodeUrl: String?) {
            val eventName = "stickers_tab_photo_selected"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", if (fromGallery) "from_gallery" else "from_camera")
            builder.putString("localDatetime", beginTime)
            builder.putString("camera", front?.let { if (front) "front" else "back" })
            builder.putString("action", if (change) "change" else "init")
            builder.putString("localIdentifier", encodeUrl)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "app_update_check_result". The new version code is an object and can be null.
         */
        @JvmStatic fun logAppUpdateCheckResult(context: Context?, result: String?, versionCode: Int?) {
            val eventName = "app_update_check_result"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("result", result)
            builder.putObject("newVersionCode", versionCode)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * type is "native_play" for the in-store update flow and "custom_dialog" otherwise.
         */
        @JvmStatic fun logAppUpdateBlockShow(context: Context?, isFlowUpdate: Boolean) {
            val eventName = "app_update_block_show"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("type", if (isFlowUpdate) "native_play" else "custom_dialog")
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "app_update_block_result" with the user's choice under action.
         */
        @JvmStatic fun logAppUpdateBlockResult(context: Context?, result: String?) {
            val eventName = "app_update_block_result"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("action", result)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "wv_close" with the banner id and placement as given.
         */
        @JvmStatic fun logWvClose(context: Context?, bannerId: String?, placement: String?) {
            val eventName = "wv_close"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("bannerId", bannerId)
            builder.putString("placement", placement)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * An empty or null banner id is sent as "-1". existsInCache is tri-state: "1", "0", or
         * null when unknown.
         */
        @JvmStatic fun logWvBannerHeaderReceived(context: Context?, httpStatusCode: Int, responseFour: String?, remoteMethod: String?, bannerId: String?, placement: String?, existsInCache: Boolean?) {
            val eventName = "wv_banner_header_received"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("httpStatusCode", httpStatusCode.toString())
            builder.putString("body40characters", responseFour)
            builder.putString("requestMethod", remoteMethod)
            builder.putString("bannerId", if (TextUtils.isEmpty(bannerId)) "-1" else bannerId)
            builder.putString("placement", placement)
            builder.putString("existsInCache", existsInCache?.let { if (existsInCache) "1" else "0" })
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Same banner id rule as the header event. contentLength is sent as decimal text.
         */
        @JvmStatic fun logWvBannerReceived(context: Context?, httpStatusCode: Int, responseFour: String?, remoteMethod: String?, placement: String?, bannerId: String?, contentLength: Int) {
            val eventName = "wv_banner_received"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("httpStatusCode", httpStatusCode.toString())
            builder.putString("body40characters", responseFour)
            builder.putString("requestMethod", remoteMethod)
            builder.putString("bannerId", if (TextUtils.isEmpty(bannerId)) "-1" else bannerId)
            builder.putString("placement", placement)
            builder.params.values.put("contentLength", contentLength.toString())
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * The id goes under bannerId and the action under placement. adProcessingNumber is put as
         * null.
         */
        @JvmStatic fun logWvBannerButtonTapped(context: Context?, productId: String?, id: String?, action: String?, reqId: Int?) {
            val eventName = "wv_banner_button_tapped"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("productId", productId)
            builder.putString("bannerId", id)
            builder.putString("placement", action)
    
                builder.putObject("adProcessingNumber", null)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "network_trace", with the URL, timing, response code, caching headers and error
         * text for one request. Nullable numbers go through putObject.
         */
        @JvmStatic fun logNetworkTrace(context: Context?, url: String?, timeMillis: Long?, code: Int?, cfCacheStatus: String?, xCache: String?, xAmzCfPop: String?, cfRay: String?, errorContent: String?) {
            val eventName = "network_trace"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("url", url)
            builder.putObject("timeMillis", timeMillis)
            builder.putObject("responseCode", code)
            builder.putString("cfCacheStatus", cfCacheStatus)
            builder.putString("xCache", xCache)
            builder.putString("xAmzCfPop", xAmzCfPop)
            builder.putString("cfRay", cfRay)
            builder.putString("errorMessage", errorContent)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "mask_editor_opened" with only its source.
         */
        @JvmStatic fun logMaskEditorOpened(context: Context?, from: String?) {
            val eventName = "mask_editor_opened"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("from", from)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Sends "wv_banner_requested". The action argument goes under placement.
         */
        @JvmStatic fun logWvBannerRequested(context: Context?, remoteMethod: String?, action: String?) {
            val eventName = "wv_banner_requested"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("requestMethod", remoteMethod)
            builder.putString("placement", action)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * onlaunch_reason is the reason's reason field, or null when no reason is given.
         */
        @JvmStatic fun logWvBannerShown(context: Context?, id: String?, action: String?, reqId: Int?, reason: ShowOnLaunchReason?) {
            val eventName = "wv_banner_shown"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("bannerId", id)
            builder.putString("placement", action)
            builder.putObject("adProcessingNumber", null)
            builder.putString("onlaunch_reason", reason?.reason)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * is_main_page is "1" or "0". The description and tab id are put under the
         * error_description and tab_legacy_id keys.
         */
        @JvmStatic fun logWvTabLoadingError(context: Context?, isMainPage: Boolean, errorCode: Int?, evt: String?, json: String?, url: String?) {
            val eventName = "wv_tab_loading_error"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.params.values.put("is_main_page", (if (isMainPage) 1 else 0).toString())
            builder.putObject("error_code", errorCode)
            builder.putString("error_description", evt)
            builder.putString("tab_legacy_id", json)
            builder.putString("url", url)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * The flag chooses between "dump_exif_start" and "dump_photo_start". Both counts are
         * written as text.
         */
        @JvmStatic fun logDumpStart(context: Context?, dump: Boolean, numberFile: Int, isAutoIncrement: Int) {
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val eventName = if (dump) "dump_exif_start" else "dump_photo_start"
            val builder = EventParams.builder()
            builder.params.values.put("max_photos", numberFile.toString())
            builder.params.values.put("existing_photos", isAutoIncrement.toString())
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * The flag chooses between the exif and photo failure events, with the same two keys.
         */
        @JvmStatic fun logDumpFailed(context: Context?, isExif: Boolean, str: String?, error: String?) {
            val eventName = if (isExif) "dump_exif_failed" else "dump_photo_failed"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("statusCode", str)
            builder.putString("description", error)
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * The flag chooses between the exif and photo success events, with the number of files
         * under count.
         */
        @JvmStatic fun logDumpSuccess(context: Context?, dump: Boolean, numberFile: Int) {
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val eventName = if (dump) "dump_exif_success" else "dump_photo_success"
            val builder = EventParams.builder()
            builder.params.values.put("count", numberFile.toString())
    
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * soundOn is "1" or "0". The composition id is normalized.
         */
        @JvmStatic fun logSoundSwitch(context: Context?, encodeUrl: String?, state: Boolean, from: String?) {
            val eventName = "sound_switch"
            val am = AnalyticsWrapper.getAnalyticManager(context)
            val builder = EventParams.builder()
            builder.putString("compositionId", toAnalyticsValue(encodeUrl))
            builder.params.values.put("soundOn", (if (state) 1 else 0).toString())
            builder.putString("from", from)
            am.sendEvent(eventName, builder.params, false)
        }
    
        /**
         * Ways of opening or closing the sidebar. The constant names themselves are the values,
         * since there is no value field.
         */
        enum class SidebarActionType {
            swipe,
            button_sidebar,
            back,
            code
        }
    
        /**
         * Profile tabs. Each has its own value string, but logProfileTabSelected puts the enum
         * object itself.
         */
        enum class ProfileTab(@JvmField val value: String) {
            FEED("combos"),
            EFFECT("templates"),
            COLLECTION("collection"),
            HISTORY("history")
        }
    
        /**
         * Who owns a comment from the current user's view. value is the string sent by the comment
         * events.
         */
        enum class CommentOwner(@JvmField val value: String) {
            CommentAuthor("comment"),
            ComboAuthor("combo"),
            User("user"),
            Description("description");
    
            companion object {
                @JvmStatic
                fun get(context: Context?, commentAuthorId: Int, comboAuthorId: Int, isDescription: Boolean): CommentOwner {
                    if (isDescription) {
                        return Description
                    }
                    // With a null context, or a user id of -1, the result is User, without
                    // comparing ids.
                    if (context != null) {
                        val userId = Profile.getUserId(context)
                        if (userId != -1) {
                            return if (userId == commentAuthorId) CommentAuthor else if (userId == comboAuthorId) ComboAuthor else User
                        }
                    }
                    return User
                }
            }
        }
    
        /**
         * Login providers, sent as owner by the login events through their lower-case value.
         */
        enum class LoginScreenOwner(@JvmField var value: String) {
            PhotoLab("photolab"),
            Facebook("facebook"),
            Instagram("instagram"),
            Google("google"),
            Huawei("huawei")
        }
    
        /**
         * How the user left the login screen. logCompositionLoginSkip sends the value as
         * methodOfReturn.
         */
        enum class MethodOfReturn(@JvmField var value: String) {
            Up("up"),
            Back("back"),
            ChangeTab("change_tab")
        }
    
        /**
         * Where a postprocessing source came from. The value string is sent as the "type" key.
         */
        enum class PostprocessingSourceType(@JvmField val value: String) {
            COMBO("combo"),
            FX("fx"),
            OTHER("other")
        }
    
        /**
         * Source of a deep link. It is parcelable so it can travel in an intent under EXTRA_TYPE.
         */
        enum class DeeplinkType(@JvmField val value: String) : Parcelable {
            NOTIFICATION("notification"),
            OTHER("other"),
            FIREBASE("firebase"),
            UNIVERSAL("universal"),
            PHOTOLAB("photolab"),
            UNKNOWN("unknown");
    
            override fun describeContents(): Int = 0
    
            /**
             * Returns the bare value, for example "firebase", which is the text used wherever the
             * enum is turned into a string.
             */
            override fun toString(): String = value
    
            /**
             * Only the ordinal is written. Reordering or inserting constants changes which
             * constant an already written parcel reads back.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(ordinal)
            }
    
            companion object {
                /**
                 * Intent extra key under which a DeeplinkType is passed.
                 */
                const val EXTRA_TYPE = "analytics_type"
    
                @JvmField
                val CREATOR: Parcelable.ClassLoaderCreator<DeeplinkType> = object : Parcelable.ClassLoaderCreator<DeeplinkType> {
                    // Reads the ordinal back and indexes values(). An ordinal outside the range
                    // throws ArrayIndexOutOfBoundsException.
                    override fun createFromParcel(parcel: Parcel): DeeplinkType = values()[parcel.readInt()]
    
                    override fun createFromParcel(parcel: Parcel, loader: ClassLoader?): DeeplinkType = values()[parcel.readInt()]
    
                    // Creates an empty typed array for parcel array reads.
                    override fun newArray(size: Int): Array<DeeplinkType?> = arrayOfNulls(size)
                }
            }
        }
    
        /**
         * What triggered the token report. logTokenInfo sends the value as from.
         */
        enum class CloudMessagingTokenFrom(@JvmField val value: String) {
            Sync("sync"),
            Flow("flow"),
            Schedule("schedule")
        }
    
        /**
         * Per-source data for photo selection. compositionSupport is non-null only for
         * Composition, and screenName only for Similar, Construct and Web.
         */
        enum class PhotoSelectedFor(@JvmField val compositionSupport: String?, @JvmField val screenName: String?) {
            Default(null, null),
            Composition("composition", null),
            Similar(null, "similar"),
            Construct(null, "construct"),
            Web(null, "web")
        }
    
        /**
         * Kind of processing run. It is parcelable by ordinal like DeeplinkType, so the same rule
         * about order applies.
         */
        enum class ProcessingType(@JvmField val value: String) : Parcelable {
            Template("template"),
            Teaser("teaser"),
            PostprocessingGif("gif"),
            PostprocessingNeuro("neuro"),
            Constructor("construct"),
            KbdEmotion("kbd_emotion"),
            KbdColorCorrection("kbd_color_correction"),
            KbdSticker("kbd_sticker"),
            WAStickerTab("sticker_tab");
    
            override fun describeContents(): Int = 0
    
            /**
             * Produces text such as "ProcessingType.template", not the bare value.
             */
            override fun toString(): String = "ProcessingType.$value"
    
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(ordinal)
            }
    
            companion object {
                @JvmField
                val CREATOR: Parcelable.ClassLoaderCreator<ProcessingType> = object : Parcelable.ClassLoaderCreator<ProcessingType> {
                    override fun createFromParcel(parcel: Parcel): ProcessingType = values()[parcel.readInt()]
    
                    override fun createFromParcel(parcel: Parcel, loader: ClassLoader?): ProcessingType = values()[parcel.readInt()]
    
                    override fun newArray(size: Int): Array<ProcessingType?> = arrayOfNulls(size)
                }
    
                @JvmStatic
                fun getPostprocessingType(model: TemplateModel): ProcessingType {
                    // Constructor models are checked first, so an animated ConstructorModel is
                    // still Constructor. Other animated models are PostprocessingGif, and the rest
                    // are PostprocessingNeuro.
                    return if (model is ConstructorModel) Constructor
                    else if (model.animated) PostprocessingGif else PostprocessingNeuro
                }
    
                @JvmStatic
                fun getProcessingType(context: Context?, model: TemplateModel): ProcessingType {
                    // Only a model whose id equals the fixed constant maps to KbdEmotion. Every
                    // other id gives Template.
                    return if (900000004L == model.id) KbdEmotion else Template
                }
            }
        }
    
        /**
         * Stage at which processing failed, sent as stage in the failure events. It is also
         * parceled by ordinal.
         */
        enum class ProcessingStage(@JvmField val value: String) : Parcelable {
            Cache("cache"),
            Size("size"),
            Upload_1("upload_1"),
            Upload_2("upload_2"),
            Upload_3("upload_3"),
            UploadBg_1("upload_bg_1"),
            UploadBg_2("upload_bg_2"),
            UploadBg_3("upload_bg_3"),
            Request("request"),
            Check("check"),
            Check_1("check_1"),
            Check_2("check_2"),
            Check_3("check_3"),
            Download_1("download_1"),
            Download_2("download_2"),
            Download_3("download_3");
    
            override fun describeContents(): Int = 0
    
            /**
             * Produces text such as "ProcessingStage.upload_1", while the failure events send the
             * bare value.
             */
            override fun toString(): String = "ProcessingStage.$value"
    
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(ordinal)
            }
    
            companion object {
                @JvmField
                val EXTRA: String = UtilsCommon.makeTag(ProcessingStage::class.java.simpleName)
    
                @JvmField
                val CREATOR: Parcelable.ClassLoaderCreator<ProcessingStage> = object : Parcelable.ClassLoaderCreator<ProcessingStage> {
                    // Index lookup by ordinal, as in the other creators. An out-of-range number
                    // throws.
                    override fun createFromParcel(parcel: Parcel): ProcessingStage = values()[parcel.readInt()]
    
                    override fun createFromParcel(parcel: Parcel, loader: ClassLoader?): ProcessingStage = values()[parcel.readInt()]
    
                    override fun newArray(size: Int): Array<ProcessingStage?> = arrayOfNulls(size)
                }
            }
        }
    
        /**
         * Where a template was picked. logTemplateSelected passes the value on through
         * StringUtils.addTwoParams.
         */
        enum class TemplateSelectedFrom(@JvmField val value: String) {
            Tab("tab"),
            Category("category"),
            Composition("composition"),
            MyTemplate("my"),
            UserTemplate("user"),
            Search("search"),
            History("history")
        }
    
        /**
         * Where a category was picked. Passed between screens under EXTRA.
         */
        enum class CategorySelectedFrom(@JvmField val value: String) {
            TAB("tab"),
            DRAWER("drawer"),
            CATEGORIES("categories"),
            DEEPLINK("deeplink");
    
            /**
             * Returns the bare value, for example "drawer", so string conversion gives the sent
             * text.
             */
            override fun toString(): String = value
    
            companion object {
                /**
                 * Extra key for passing a CategorySelectedFrom between screens.
                 */
                const val EXTRA = "category_selected_from"
            }
        }
    }
