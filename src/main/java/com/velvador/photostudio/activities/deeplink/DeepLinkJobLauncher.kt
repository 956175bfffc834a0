/*
 * Turns a parsed deep link into the stack of screen intents to open, doing its lookups on a
 * background coroutine and reporting through the returned LiveData. launchJob checks the id, then
 * branches on the link type: local database lookups for templates, categories and tabs, blocking
 * REST fetches for combos, comments, related reposts and users, image caching plus face detection
 * for the web combo builder, and a settings check for neuro portraits. Most successful branches
 * pass an intent array that starts with the main screen intent to DeepLinkJob.openDeepLink, along
 * with inputData.async and the shared result LiveData, and log the receipt through AnalyticsEvent.
 * Failures are reported through AppHelpers.logDeeplinkFailed and usually end with openDeepLink
 * given only the main intent. The web combo builder instead posts OK or ERROR to the LiveData
 * itself, and the user branch hands the result to a callback and waits on a latch.
 */
package com.velvador.photostudio.activities.deeplink

import com.velvador.photostudio.activities.deeplink.DeepLinkJob.openDeepLink
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.kbd.activities.KbdResultActivity
import com.velvador.photostudio.activities.CategoryActivity
import com.velvador.photostudio.activities.CompositionCommentsActivity
import com.velvador.photostudio.activities.CompositionRepostsActivity
import com.velvador.photostudio.activities.ConstructorActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.activities.NewPhotoChooserActivity
import com.velvador.photostudio.activities.UserProfileActivity
import com.velvador.photostudio.activities.maintab.MainTabActivity
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.db.BlockedUserSource
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.fragments.HackathonTabFragment
import com.velvador.photostudio.fragments.WaitCacheNUploadDialogFragment
import com.velvador.photostudio.fragments.WebTabFragment
import com.velvador.photostudio.livedata.StatedData
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CategoryModel
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.SizedImageUri
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper
import com.velvador.photostudio.services.CacheAndUpload
import com.velvador.photostudio.services.FaceFinderService
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.DeepLinkLaunchCallback

/**
 * Holds no instance state; all work goes through the static launchJob in the companion.
 */
class DeepLinkJobLauncher {

    companion object {
        /**
         * Log tag shared by every error log in launchJob.
         */
        private val TAG = UtilsCommon.getTag(DeepLinkJobLauncher::class.java.simpleName)

        /**
         * Returns the LiveData at once, before the coroutine has done any work, so callers must
         * observe it rather than read its value. It may receive a value from openDeepLink, from
         * DeepLinkLaunchCallback, or directly from the web combo builder branch through postValue,
         * which is safe to call from the background thread.
         */
        @JvmStatic
        fun launchJob(context: Context, inputData: DeepLinkJobInputData): LiveData<StatedData<Array<Intent>>> {
            // The coroutine holds only the application context, not the passed-in one, which may
            // be an Activity that finishes before the background work does.
            val appContext = context.applicationContext
            val result = MutableLiveData<StatedData<Array<Intent>>>()
            // Every branch ends in one of three ways: it returns after a success, it returns after
            // reporting through logDeeplinkFailed, or it falls through to the final openDeepLink with only the
            // main intent. Network calls use blocking execute(), so this must stay off the main
            // thread.
            GlobalScope.launch(Dispatchers.Default) {
                val c = appContext
                val linkType = inputData.linkType
                val uid = inputData.id
                // Links without an analytics type are reported as UNKNOWN in every success and
                // failure log below, except the web combo builder failure, which always uses
                // OTHER.
                val eventType = inputData.analyticsType ?: AnalyticsEvent.DeeplinkType.UNKNOWN
                val data = inputData.uri

                try {
                    // Only the web combo builder and neuro portrait links may have an id of zero
                    // or less. For example, a Template link with id 0 logs "no_template", skips
                    // the whole when block and reaches the final main-screen-only openDeepLink.
                    if (linkType != DeepLinkType.WebComboBuilder && linkType != DeepLinkType.NeuroPortraits && uid <= 0) {
                        Log.e(TAG, "Invalid args: id = " + uid + ", LinkType = " + linkType.ordinal)
                        AppHelpers.logDeeplinkFailed(
                            c, inputData.inForeground, inputData.v1, inputData.v2,
                            inputData.action, "no_template", "template", data, eventType
                        )
                    } else {
                        when (linkType) {
                            // Category and Tab have no link-specific work here beyond the saved
                            // query; both are resolved after the when block by the shared
                            // Category/Tab code.
                            DeepLinkType.Category -> {}
                            DeepLinkType.Tab -> {
                                // Remember the link query for the web tab
                                if (!UtilsCommon.isEmpty(data)) {
                                    val query = data.query
                                    if (uid > 0 && !TextUtils.isEmpty(query)) {
                                        // commit writes synchronously, which is acceptable because
                                        // this runs on a background dispatcher. For example, id 12
                                        // with query "a=b" stores "a=b" under "deeplink_prefs_12".
                                        c.getSharedPreferences(WebTabFragment.logTag, Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("deeplink_prefs_$uid", query)
                                            .commit()
                                    }
                                }
                            }
                            DeepLinkType.Template -> {
                                // Templates come only from the local database, so an id unknown to
                                // the device counts as "no_template" even if the server has it.
                                val templateModel = DbHelper.getInstance(c).findTemplate(uid.toLong())
                                templateModel?.let { model: TemplateModel ->
                                    openDeepLink(
                                        c, arrayOf(
                                            MainActivity.createMainIntent(c),
                                            NewPhotoChooserActivity.createDeepLinkIntent(c, model)
                                        ), inputData.async, result
                                    )
                                    // openDeepLink has already been called here whether or not
                                    // this check passes. When it fails, logDeeplinkFailed is reported with
                                    // "no_internet" and the function returns rather than falling
                                    // back.
                                    if (UtilsCommon.isProgressDialogSafeToShow(c)) {
                                        AnalyticsEvent.logDeeplinkReceived(c, data, true, eventType, null)
                                        return@launch
                                    }
                                }

                                // Reached in two cases: no template was found, or the template was
                                // opened but the dialog check failed. The reason string tells them
                                // apart.
                                AppHelpers.logDeeplinkFailed(
                                    c, inputData.inForeground, inputData.v1, inputData.v2,
                                    inputData.action, if (templateModel == null) "no_template" else "no_internet",
                                    "template", data, eventType
                                )
                                // With a template the intents were already opened above, so
                                // returning here keeps the main-only fallback from running a
                                // second time.
                                if (templateModel != null) return@launch

                                // Only the null-template case gets here; it then passes the
                                // Category/Tab check and reaches the main-only fallback at the
                                // end.
                                Log.e(TAG, "Undefined template id: $uid")
                            }
                            DeepLinkType.Combo -> {
                                try {
                                    val client = RestClient.getClient(c)
                                    // execute() blocks the coroutine thread until the HTTP
                                    // response arrives; there is no timeout here beyond what the
                                    // client itself sets.
                                    val res = client.fetchDoc(uid.toLong()).execute()
                                    if (res.isSuccessful) {
                                        FeedLoader.notifyFeedChanged(c)
                                        val combo = res.body()
                                        // The combo's templates are joined into the local database
                                        // before the model is built, so screens opened from these
                                        // intents can find them locally.
                                        DbHelper.getInstance(c).joinComboTemplates(combo, true)
                                        val model = CompositionModel(c, combo, "deeplink")
                                        openDeepLink(
                                            c, arrayOf(
                                                MainActivity.createMainIntent(c),
                                                NewPhotoChooserActivity.createDeepLinkIntent(c, model)
                                            ), inputData.async, result
                                        )
                                        AnalyticsEvent.logDeeplinkReceived(c, data, true, eventType, null)
                                        return@launch
                                    } else {
                                        val err = ErrorHandler.parseErrorField(res)
                                        // Failed responses become an HttpException so they share
                                        // the catch below. The message is the parsed error field,
                                        // or the HTTP status message when that is empty; for
                                        // example, a 404 with no error field gives
                                        // HttpException(404, the raw status message).
                                        throw HttpException(
                                            res.raw().code,
                                            if (TextUtils.isEmpty(err)) res.raw().message else err
                                        )
                                    }
                                } catch (e: Throwable) {
                                    Log.e(TAG, "Redirect failed", e)
                                    AppHelpers.logDeeplinkFailed(
                                        c, inputData.inForeground, inputData.v1, inputData.v2,
                                        inputData.action, "Redirect failed", "combo", data, eventType
                                    )
                                }
                                // Only reached when the fetch or open failed, since success
                                // returns above.
                                Log.e(TAG, "Undefined combo id: $uid")
                            }
                            DeepLinkType.Comment -> {
                                try {
                                    // Here parentId is the combo id and uid is the comment id.
                                    // Both are sent to getComment, and the combo is fetched first
                                    // so the comments screen has a model to attach to.
                                    val comboId = inputData.parentId.toLong()
                                    val client = RestClient.getClient(c)
                                    val res = client.fetchDoc(comboId).execute()
                                    if (res.isSuccessful) {
                                        FeedLoader.notifyFeedChanged(c)
                                        val combo = res.body()
                                        DbHelper.getInstance(c).joinComboTemplates(combo, true)
                                        val model = CompositionModel(c, combo, "deeplink")
                                        // The comment is fetched only after the combo succeeded. A
                                        // failure of either call throws HttpException and ends in
                                        // the "comment" failure report.
                                        val cRes =
                                            RestClient.getClient(c).getComment(comboId, uid)
                                                .execute()
                                        if (cRes.isSuccessful) {
                                            FeedLoader.notifyFeedChanged(c)
                                            val comment = cRes.body()
                                            // Three intents form the back stack: main screen, the
                                            // combo's photo chooser, then the comments screen on
                                            // top with the fetched comment.
                                            openDeepLink(
                                                c, arrayOf(
                                                    MainActivity.createMainIntent(c),
                                                    NewPhotoChooserActivity.createDeepLinkIntent(
                                                        c,
                                                        model
                                                    ),
                                                    CompositionCommentsActivity.createDeepLinkIntent(
                                                        c, model, comment
                                                    )
                                                ), inputData.async, result
                                            )
                                            AnalyticsEvent.logDeeplinkReceived(c, data, true, eventType, null)
                                            return@launch
                                        } else {
                                            val err = ErrorHandler.parseErrorField(cRes)
                                            throw HttpException(
                                                cRes.raw().code,
                                                if (TextUtils.isEmpty(err)) cRes.raw().message else err
                                            )
                                        }
                                    } else {
                                        val err = ErrorHandler.parseErrorField(res)
                                        throw HttpException(
                                            res.raw().code,
                                            if (TextUtils.isEmpty(err)) res.raw().message else err
                                        )
                                    }
                                } catch (e: Throwable) {
                                    Log.e(TAG, "Redirect failed", e)
                                    AppHelpers.logDeeplinkFailed(
                                        c, inputData.inForeground, inputData.v1, inputData.v2,
                                        inputData.action, "Redirect failed", "comment", data, eventType
                                    )
                                }
                                // Reached only on failure; it logs the parent combo's uid, not the
                                // comment id.
                                Log.e(TAG, "Undefined combo id: $uid")
                            }
                            DeepLinkType.Related -> {
                                try {
                                    val client = RestClient.getClient(c)
                                    val res = client.fetchDoc(uid.toLong()).execute()
                                    if (res.isSuccessful) {
                                        FeedLoader.notifyFeedChanged(c)
                                        val combo = res.body()
                                        DbHelper.getInstance(c).joinComboTemplates(combo, true)
                                        val model = CompositionModel(c, combo, "deeplink")
                                        openDeepLink(
                                            c, arrayOf(
                                                MainActivity.createMainIntent(c),
                                                NewPhotoChooserActivity.createDeepLinkIntent(c, model),
                                                CompositionRepostsActivity.newIntent(c, model).apply {
                                                    // Marks the reposts intent as coming from a deep
                                                    // link for CompositionRepostsActivity.
                                                    putExtra("from_deep_link", true)
                                                }
                                            ), inputData.async, result
                                        )
                                        AnalyticsEvent.logDeeplinkReceived(c, data, true, eventType, null)
                                        return@launch
                                    } else {
                                        val err = ErrorHandler.parseErrorField(res)
                                        throw HttpException(
                                            res.raw().code,
                                            if (TextUtils.isEmpty(err)) res.raw().message else err
                                        )
                                    }
                                } catch (e: Throwable) {
                                    Log.e(TAG, "Redirect failed", e)
                                    AppHelpers.logDeeplinkFailed(
                                        c, inputData.inForeground, inputData.v1, inputData.v2,
                                        inputData.action, "Redirect failed", "related", data, eventType
                                    )
                                }
                                Log.e(TAG, "Undefined combo id: $uid")
                            }
                            DeepLinkType.User -> {
                                try {
                                    // The blocked-user check reads local data before any network
                                    // call, so blocked profiles never hit the server.
                                    if (BlockedUserSource.isUserBlocked(c, uid)) {
                                        // Blocked ids are thrown so they take the same logDeeplinkFailed
                                        // reporting and fallback path as network failures.
                                        throw IllegalArgumentException("Blocked user id=$uid")
                                    }
                                    val client = RestClient.getClient(c)
                                    // Unlike the combo branches, nothing is joined into the
                                    // database; the profile is opened from the returned user
                                    // object.
                                    val res = client.user(uid).execute()
                                    if (res.isSuccessful) {
                                        FeedLoader.notifyFeedChanged(c)
                                        val `object` = res.body()
                                        // A null body, null user or invalid user throws nothing.
                                        // Those cases skip logDeeplinkFailed and go straight to the log and the
                                        // main-screen fallback.
                                        if (`object` != null) {
                                            val user = `object`.user
                                            if (user != null) {
                                                if (user.isValid) {
                                                    AnalyticsEvent.logOpenProfile(
                                                        c,
                                                        false,
                                                        user.uid,
                                                        "other", null
                                                    )

                                                    // await has no timeout, so this Default-dispatcher
                                                    // thread stays blocked until the latch reaches zero.
                                                    // The latch is handed only to
                                                    // DeepLinkLaunchCallback, which also gets the result
                                                    // LiveData, inputData.async, the uri and the event
                                                    // type, so the callback decides what the observer
                                                    // receives.
                                                    val latch = CountDownLatch(1)
                                                    UserProfileActivity.launchProfile(c, null, user, false, DeepLinkLaunchCallback(
                                                        c, inputData.async,
                                                        result, data, eventType, latch
                                                    ))
                                                    latch.await()
                                                    // Returning after the latch skips both the failure
                                                    // log and the main-only fallback, even though this
                                                    // branch never called openDeepLink itself.
                                                    return@launch
                                                }
                                            }
                                        }
                                    } else {
                                        val err = ErrorHandler.parseErrorField(res)
                                        throw HttpException(
                                            res.raw().code,
                                            if (TextUtils.isEmpty(err)) res.raw().message else err
                                        )
                                    }
                                } catch (ex: Throwable) {
                                    Log.e(TAG, "Redirect failed", ex)
                                    AppHelpers.logDeeplinkFailed(
                                        c, inputData.inForeground, inputData.v1, inputData.v2,
                                        inputData.action, "Redirect failed", "user", data, eventType
                                    )
                                }
                                Log.e(TAG, "Undefined user id: $uid")
                            }
                            DeepLinkType.WebComboBuilder -> {
                                // A null webComboBuilderData throws here, outside the inner try,
                                // so it goes to the outer catch and then the main-only fallback
                                // rather than posting ERROR.
                                val webComboData = inputData.webComboBuilderData!!
                                try {
                                    val uri = Uri.parse(webComboData.url)
                                    val source = RecentImageSource.getInstance(c)
                                    // A recent cached copy is reused. Otherwise the image is
                                    // cached again.
                                    var sizedUri: SizedImageUri? =
                                        if (!source.insertRemote(uri, null, null)) source.getOriginalImage(uri) else null
                                    // Cache the image when no usable recent copy exists
                                    if (sizedUri == null) {
                                        // The processing type and analytics info come from
                                        // KbdResultActivity's default model, since a web combo
                                        // link carries no model of its own.
                                        val stubModel = KbdResultActivity.defaultModel
                                        val info = AnalyticsInfo.create(
                                            stubModel,
                                            AnalyticsEvent.ProcessingType.getProcessingType(c, stubModel)
                                        )
                                        val upload = CacheAndUpload.getInstance(c)
                                        // The cache task gets a random event id and a pair holding
                                        // only the remote uri; the stage is recorded as Cache for
                                        // analytics.
                                        upload.pushCacheTask(
                                            BaseEvent.nextRandom(), ImageUriPair(uri, null, null, null), true,
                                            info, AnalyticsEvent.ProcessingStage.Cache
                                        )
                                        // Waits at most MAX_PROCESSING_TIME for the cache result.
                                        // A null map, or a map without this uri, falls back to the
                                        // stored original, and if that is also missing an
                                        // IOException sends control to the catch below.
                                        val map = upload.awaitCache(WaitCacheNUploadDialogFragment.MAX_PROCESSING_TIME)
                                        if (map != null) {
                                            sizedUri = map[uri]
                                        }
                                        if (sizedUri == null) {
                                            sizedUri = source.getOriginalImage(uri) ?: throw IOException("Image loading error")
                                        }
                                    }
                                    // Face detection runs on the cached local copy, not the remote
                                    // url.
                                    val faceFound = FaceFinderService.hasFaceInUri(c, sizedUri!!.uri, null)
                                    val mainIntent = MainActivity.createMainIntent(c)
                                    // setFlags replaces any flags createMainIntent set, so the
                                    // main intent starts a new task and clears the existing one.
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    val pair = ImageUriPair(uri, sizedUri!!.uri, null, null)
                                    // The extra is 3 when a face was found and 0 otherwise;
                                    // ConstructorActivity reads it under "extra_face_found".
                                    val faceFoundState = if (faceFound) 3 else 0
                                    val constructorIntent = ConstructorActivity.createIntent(c)
                                    val bundle = Bundle()
                                    bundle.putParcelable("deeplink_data", webComboData)
                                    bundle.putParcelable(ImageUriPair.EXTRA, pair)
                                    bundle.putInt("extra_face_found", faceFoundState)
                                    constructorIntent.putExtras(bundle)
                                    val intents = arrayOf<Intent>(mainIntent, constructorIntent)
                                    // This branch posts OK itself instead of calling openDeepLink,
                                    // so inputData.async is not consulted and logDeeplinkReceived
                                    // is not called.
                                    result.postValue(StatedData(StatedData.State.OK, intents, null, null, null))
                                    return@launch
                                } catch (e: Throwable) {
                                    Log.e(TAG, "Deeplink url: $data", e)
                                    // Failures here report null v1, v2 and action and always use
                                    // DeeplinkType.OTHER, whatever eventType the input carried.
                                    AppHelpers.logDeeplinkFailed(
                                        c, inputData.inForeground, null, null,
                                        null, "Image loading error", "WebComboBuilder", data,
                                        AnalyticsEvent.DeeplinkType.OTHER
                                    )
                                    val error = DeepLinkWebError(webComboData)
                                    // An ERROR value carrying the builder data replaces the
                                    // main-only fallback; the return keeps the final openDeepLink
                                    // from also running.
                                    result.postValue(StatedData(StatedData.State.ERROR, null, error, null, null))
                                    return@launch
                                }
                            }
                            DeepLinkType.NeuroPortraits -> {
                                if (Settings.isValidNeuroPortrait(c)) {
                                    // builtEntryPointIntent may return null. That case, like an
                                    // invalid setting, logs "NeuroPortrait not supported" and
                                    // falls to the main-only fallback without calling
                                    // logDeeplinkFailed.
                                    NeuroPortraitHelper.builtEntryPointIntent(c)?.let {
                                        openDeepLink(
                                            c,
                                            arrayOf(MainActivity.createMainIntent(c), it),
                                            inputData.async, result
                                        )
                                        AnalyticsEvent.logDeeplinkReceived(c, data, true, eventType, null)
                                        return@launch
                                    }
                                }

                                Log.e(TAG, "NeuroPortrait not supported")
                            }
                            else -> Log.e(TAG, "Undefined LinkType: " + linkType.name + " (" + linkType.ordinal + ")")
                        }

                        // Category and Tab links resolve here after the when block; every other
                        // type reaching this point skips it and goes straight to the fallback.
                        if (linkType == DeepLinkType.Category || linkType == DeepLinkType.Tab) {
                            val `object` = DbHelper.getInstance(c).loadDeepLinkContent(
                                uid.toLong(), linkType
                            )

                            if (`object` != null) {
                                // Only the content with id 7000 is also passed to
                                // HackathonTabFragment.handleDeepLink, before any intents are
                                // opened.
                                if (uid == 7000) HackathonTabFragment.handleDeepLink(
                                    c,
                                    data
                                )
                                openDeepLink(
                                    c,
                                    (if (linkType == DeepLinkType.Category) (
                                            if (`object` is CategoryModel) arrayOf<Intent?>(
                                                MainActivity.createMainIntent(c),
                                                CategoryActivity.createIntent(c, `object`)
                                            ) else arrayOf<Intent?>(MainActivity.createMainIntent(c))
                                            ) else if (`object` is Tab) run {
                                        // This local result shadows the LiveData named result.
                                        // Inside this run block, result means the intent array;
                                        // the result passed to openDeepLink after the closing else
                                        // refers to the LiveData again.
                                        val result: Array<Intent?>
                                        // When the tab matches its rules, only the tab intent from
                                        // createTabIntent is opened, with no separate main intent
                                        // before it.
                                        result = if (`object`.matchRules(c, "tab")) (arrayOf<Intent?>(
                                            MainActivity.createTabIntent(
                                                c,
                                                uid,
                                                AnalyticsEvent.CategorySelectedFrom.DEEPLINK
                                            )
                                        )) else run {
                                            val type = `object`.type
                                            // Tab types 19 and 20 open the app's launch intent
                                            if (type == 19 ||
                                                type == 20
                                            ) {
                                                // The package's launch intent can be null, which is
                                                // why these arrays are typed Intent?.
                                                arrayOf<Intent?>(
                                                    MainActivity.createMainIntent(c),
                                                    c.packageManager.getLaunchIntentForPackage(c.packageName)
                                                )
                                            } else {
                                                arrayOf<Intent?>(
                                                    MainActivity.createMainIntent(c),
                                                    MainTabActivity.createIntent(c, uid, null, null)
                                                )
                                            }
                                        }
                                        // The last tab is saved and tab selection is logged for
                                        // every Tab object, whichever of the three intent arrays
                                        // was chosen.
                                        AnalyticsDeviceInfo.saveLastTab(
                                            c,
                                            `object`.legacyId
                                        )
                                        AnalyticsEvent.logTabSelected(
                                            c,
                                            `object`.legacyId,
                                            AnalyticsEvent.CategorySelectedFrom.DEEPLINK.toString()
                                        )
                                        result
                                    } else arrayOf<Intent?>(MainActivity.createMainIntent(c))), inputData.async, result
                                )
                                // The success log adds the link's "p" query parameter, which the
                                // other branches pass as null.
                                if (UtilsCommon.isProgressDialogSafeToShow(c)) {
                                    AnalyticsEvent.logDeeplinkReceived(
                                        c,
                                        data,
                                        true,
                                        eventType,
                                        data.getQueryParameter("p")
                                    )
                                    return@launch
                                }
                            }

                            // As in the Template branch, the intents may already have been opened,
                            // and "no_internet" then marks a failed dialog check. Only missing
                            // content is logged as "no_template".
                            AppHelpers.logDeeplinkFailed(
                                c, inputData.inForeground, inputData.v1, inputData.v2,
                                inputData.action, if (`object` == null) "no_template" else "no_internet",
                                if (linkType == DeepLinkType.Tab) "tab" else "category", data, eventType
                            )
                            // Returning when content exists keeps the main-only fallback from
                            // opening a second time.
                            if (`object` != null) return@launch

                            Log.e(TAG, "Undefined Tab or Category id: $uid")
                        }
                    }
                } catch (err: Throwable) {
                    // Catches anything thrown outside the per-branch try blocks, such as database
                    // errors, the null builder data or a failure inside logDeeplinkFailed. After
                    // that, control continues to the fallback.
                    err.printStackTrace()
                }
                // The shared fallback for invalid ids, missing content, failed fetches,
                // unsupported neuro portraits and unknown types: the caller still gets the main
                // screen.
                openDeepLink(
                    c, arrayOf(MainActivity.createMainIntent(c)),
                    inputData.async, result
                )
            }
            // Returned before the coroutine finishes; observers see a value only once a branch or
            // the fallback delivers one.
            return result
        }
    }
}
