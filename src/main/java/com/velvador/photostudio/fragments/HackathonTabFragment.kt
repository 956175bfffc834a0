/*
 * Runs a web tab for a hackathon section. A loader supplies a page URL and a team, and the page is
 * loaded with any lp_ parameters appended. Those parameters arrive as a sticky LpParams event
 * posted by handleDeepLink, and a copy is kept in mLpParams so later loads reuse them. Native
 * actions from the page go through HackathonWebViewClient, where nativeShare builds a JSON key of
 * share parameters and calls showShareDialog. That method starts a background link job through
 * HackathonShareService when no link exists yet. Share and error events are accepted only when
 * their JSON matches mShareParamsJson, and all @State fields survive recreation through Icepick.
 */
package com.velvador.photostudio.fragments

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.gson.Gson
import com.velvador.photostudio.events.HackathonShareErrorEvent
import com.velvador.photostudio.events.HackathonShareEvent
import com.velvador.photostudio.loaders.HackathonTabLoader
import com.velvador.photostudio.services.HackathonShareService
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.EventBusUtils
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import icepick.State
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.StringUtils

class HackathonTabFragment : WebTabFragment() {
    /**
     * Team from the loader's second value. It is also added to share parameters and dialog
     * arguments, and while empty the tab-selected analytics event is deferred.
     */
    @State
    @JvmField
    var mTeam: String? = null

    /**
     * The lp_ parameters last taken from the sticky event. Keeping them lets a later load,
     * including one after restore, still append them when no new sticky event exists.
     */
    @State
    @JvmField
    var mLpParams: LpParams? = null

    /**
     * Set when the tab was selected before a team was known; onLoadFinished logs the event once
     * and clears the flag.
     */
    @State
    @JvmField
    var mNeedTabSelected = false

    /**
     * JSON key of the current share request. Incoming share and error events are ignored unless
     * their JSON equals it, and it is the key passed to the share service.
     */
    @State
    @JvmField
    var mShareParamsJson: String? = null

    /**
     * Link to share. While it is empty, showShareDialog starts the background job that creates it.
     */
    @State
    @JvmField
    var mShareUri: String? = null

    @State
    @JvmField
    var mShareTitle: String? = null

    @State
    @JvmField
    var mShareDescription: String? = null

    @State
    @JvmField
    var mPostUuid: String? = null

    /**
     * Logs tab selection now if the team is known, otherwise defers logging to onLoadFinished.
     */
    override fun onPageSelected2() {
        super.onPageSelected2()
        if (UtilsCommon.isDead(this)) {
            return
        }
        val team = mTeam
        if (!TextUtils.isEmpty(team)) {
            AnalyticsEvent.logTabSelected(context, "hackathon", team)
        } else {
            mNeedTabSelected = true
        }
    }

    override val loaderId: Int
        get() = 1863359128

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusUtils.bindToFragment(this)
    }

    override fun createWebViewClient(): WebTabFragment.WebTabWebViewClient {
        return HackathonWebViewClient(this, true)
    }

    /**
     * Does nothing without a loader manager. The loader delivers Pair(url, team) under loaderId,
     * so a repeated call reuses the existing loader.
     */
    override fun initLoader() {
        val loaderManager = loaderManager ?: return
        loaderManager.initLoader(loaderId, null, object : LoaderManager.LoaderCallbacks<Pair<String?, String?>> {
            override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Pair<String?, String?>> {
                @Suppress("UNCHECKED_CAST")
                return HackathonTabLoader(context, tabId) as Loader<Pair<String?, String?>>
            }

            override fun onLoadFinished(
                loader: Loader<Pair<String?, String?>>, pair: Pair<String?, String?>
            ) {
                // With a null team nothing is loaded, and a deferred tab-selected event stays
                // pending.
                if (pair.second != null && !UtilsCommon.isDead(this@HackathonTabFragment)) {
                    var str = pair.first
                    mTeam = pair.second
                    val events = EventBus.getDefault()
                    var lpParams = events.getStickyEvent(
                        LpParams::class.java
                    )
                    // A fresh sticky event takes priority; otherwise the saved mLpParams is used.
                    // For example, {lp_src=x} turns a URL with query a=1 into one with
                    // a=1&lp_src=x.
                    val isValid = !UtilsCommon.isEmpty(lpParams)
                    if (isValid || !UtilsCommon.isEmpty(mLpParams)) {
                        if (isValid) {
                            mLpParams = lpParams
                            // The sticky event is removed so a later delivery does not treat it as
                            // new, while mLpParams keeps the values.
                            events.removeStickyEvent(LpParams::class.java)
                        }
                        // If building the URL fails, the error is reported and the unmodified URL
                        // is still loaded.
                        try {
                            val builder = Uri.parse(str).buildUpon()
                            for (key in mLpParams!!.keys) {
                                builder.appendQueryParameter(key, mLpParams!![key])
                            }
                            str = builder.build().toString()
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            AnalyticsUtils.reportException(t, context)
                        }
                    }
                    loadMainUrl(str, null)
                    if (mNeedTabSelected) {
                        mNeedTabSelected = false
                        AnalyticsEvent.logTabSelected(context, "hackathon", mTeam)
                    }
                }
            }

            override fun onLoaderReset(loader: Loader<Pair<String?, String?>>) {}
        })
    }

    /**
     * When the call is not from the global fragment, back first closes an open share dialog;
     * otherwise, or with no dialog, the parent handling decides.
     */
    override fun handleBackPressed(isFromGlobalFragment: Boolean): Boolean {
        return (!isFromGlobalFragment
                && !UtilsCommon.isDead(this) && dismissShareDialog()) || super.handleBackPressed(
            isFromGlobalFragment
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: HackathonShareErrorEvent) {
        if (UtilsCommon.isDead(this)) {
            return
        } else if (!TextUtils.equals(event.shareTarget, mShareParamsJson)) {
            return
        }
        EventBus.getDefault().removeStickyEvent(HackathonShareErrorEvent::class.java)
        mShareParamsJson = null
        mShareUri = null
        dismissShareDialog()
        ErrorHandler.showErrorSnackbar(context, event.error, webView, null, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: HackathonShareEvent) {
        if (UtilsCommon.isDead(this)) {
            return
        } else if (!TextUtils.equals(event.paramsJson, mShareParamsJson)) {
            return
        }
        EventBus.getDefault().removeStickyEvent(HackathonShareEvent::class.java)
        showShareDialog(
            null,
            event.paramsJson,
            event.shareUri,
            null,
            null,
            event.postUuid
        )
    }

    inner class HackathonWebViewClient(fragment: Fragment, b: Boolean) :
        WebTabWebViewClient(fragment, b) {
        /**
         * Only nativeShare is fully handled here and returns true. nativePhotoSelect and
         * nativeShareCustom only send analytics, and the custom one is renamed before it reaches
         * processorField, which also gets every other action.
         */
        val nativeActionProcessor = WebActionUriParser.ActionProcessor { action: String, uri: Uri ->
            var action = action
            when (action) {
                "nativeShare" -> {
                    if (UtilsCommon.isDead(this@HackathonTabFragment)) {
                        return@ActionProcessor true
                    }
                    val func = uri.getQueryParameter("func")
                    if (TextUtils.isEmpty(func)) {
                        onError(uri, null, "missing callback func", null)
                        return@ActionProcessor true
                    }
                    // Collects og_ and lp_ parameters plus the team. Their JSON becomes the
                    // request key, so the same parameters map back onto the same share state.
                    val hashTagMap = HashMap<String, String?>()
                    for (key in uri.queryParameterNames) {
                        if (key == null) {
                            continue
                        }
                        if (key.startsWith("og_") || key.startsWith("lp_")) {
                            val param = uri.getQueryParameter(key)
                            hashTagMap.put(key, param)
                        }
                    }
                    val team = mTeam
                    if (team != null) {
                        hashTagMap.put("team", team)
                    }
                    val hash = Gson().toJson(hashTagMap)
                    // Clears visible snackbars before the share dialog opens.
                    ErrorHandler.hideSnackbars()
                    showShareDialog(
                        func, hash, null,
                        uri.getQueryParameter("og_title"),
                        uri.getQueryParameter("og_description"),
                        null
                    )
                    return@ActionProcessor true
                }
                "nativePhotoSelect" -> {
                    val vmAnalyticManager = AnalyticsWrapper.getAnalyticManager(this@HackathonTabFragment.context)
                    val builder = StringUtils.buildParams(
                        "action", action,
                        "tab", "hackathon"
                    )
                    vmAnalyticManager.sendEvent("wv_callback", builder.params, false)
                }
                "nativeShareCustom" -> {
                    val teamId = mTeam
                    val url = uri.getQueryParameter("url")
                    val imageUrl = uri.getQueryParameter("imageUrl")
                    var providersStr = uri.getQueryParameter("providers")
                    // Strip the enclosing brackets of the providers list
                    if (!TextUtils.isEmpty(providersStr) && providersStr!!.length > 2) {
                        providersStr = providersStr.substring(1, providersStr.length - 1)
                    }
                    val analyticManager = AnalyticsWrapper.getAnalyticManager(this@HackathonTabFragment.context)
                    val builder = StringUtils.buildParams(
                        "action", "nativeShare",
                        "tab", "hackathon"
                    )
                    builder.putString("team_id", teamId)
                    builder.putString("providers", providersStr)
                    builder.putString("url", url)
                    builder.putString("image_url", imageUrl)
                    analyticManager.sendEvent("wv_callback", builder.params, false)
                    // A custom share is passed on as a regular native share
                    action = "nativeShare"
                }
            }
            this@HackathonWebViewClient.processorField.process(action, uri)
        }

        /**
         * The analytics prefix uses mTeam as it is when this client is created, so a team that
         * arrives later from the loader is not included.
         */
        val multiActionProcessor: WebActionUriParser.ActionProcessor = WebActionUriParser.MultiActionProcessor(
            WebActionUriParser.OpenUrlEventProcessor(
                this@HackathonTabFragment.context, this
            ), nativeActionProcessor, actionProcessor,
            WebActionUriParser.NativeAnalyticsEventProcessor(
                this@HackathonTabFragment.context, StringUtils.newBuilder(
                    "hackathon_"
                ).append(mTeam).toString()
            )
        )

        override val rootProcessor: WebActionUriParser.ActionProcessor
            get() = multiActionProcessor
    }

    /**
     * A distinct type lets it be posted and looked up as a sticky event by class. As a HashMap it
     * is Serializable, which Icepick needs to save it.
     */
    class LpParams : HashMap<String?, String?>()

    /**
     * Returns true only if a share dialog was found and removed. commitAllowingStateLoss lets this
     * run even after state has been saved.
     */
    fun dismissShareDialog(): Boolean {
        val manager = childFragmentManager
        val dialog = manager.findFragmentByTag(HackathonShareDialogFragment.TAG)
        if (dialog != null) {
            val transaction = manager.beginTransaction()
            transaction.remove(dialog)
            transaction.commitAllowingStateLoss()
            return true
        }
        return false
    }

    /**
     * A new hash replaces every field, nulls included; the same hash merges only non-empty values.
     * For example, a call with title T and no link, then one with the same hash, link U and no
     * title, leaves title T and link U.
     */
    fun showShareDialog(
        func: String?, hash: String, url: String?, title: String?,
        description: String?, uuid: String?
    ) {
        if (hash != mShareParamsJson) {
            mJsCallbackFunc = func
            mShareParamsJson = hash
            mShareUri = url
            mShareTitle = title
            mShareDescription = description
            mPostUuid = uuid
        } else {
            if (!TextUtils.isEmpty(url)) {
                mShareUri = url
            }
            if (!TextUtils.isEmpty(func)) {
                mJsCallbackFunc = func
            }
            if (!TextUtils.isEmpty(title)) {
                mShareTitle = title
            }
            if (!TextUtils.isEmpty(description)) {
                mShareDescription = description
            }
            if (!TextUtils.isEmpty(uuid)) {
                mPostUuid = uuid
            }
        }
        val manager = childFragmentManager
        val dialog = manager.findFragmentByTag(HackathonShareDialogFragment.TAG)
        // With no live dialog, a new one is created from the merged fields passed as arguments.
        if (UtilsCommon.isDead(dialog)) {
            val shareUri = mShareUri
            val shareTitle = mShareTitle
            val shareDescription = mShareDescription
            val team = mTeam
            val shareDialog = HackathonShareDialogFragment()
            val args = Bundle()
            args.putString("hash", hash)
            args.putString("url", shareUri)
            args.putString("title", shareTitle)
            args.putString("description", shareDescription)
            args.putString("post_id", mPostUuid)
            args.putString("team", team)
            shareDialog.arguments = args
            val transaction = manager.beginTransaction()
            transaction.add(shareDialog, HackathonShareDialogFragment.TAG)
            transaction.commitAllowingStateLoss()
        } else {
            // With an existing dialog, its fields are updated in place instead of adding a second
            // dialog.
            val shareDialog = dialog as HackathonShareDialogFragment
            val shareUri = mShareUri
            val shareTitle = mShareTitle
            val shareDescription = mShareDescription
            val team = mTeam
            shareDialog.mTitle = shareTitle
            shareDialog.mDescription = shareDescription
            shareDialog.mPostUuid = mPostUuid
            shareDialog.mTeam = team
            // With a link available, sharing is attempted only if dismissProgressDialog returns
            // true, and the dialog closes only if share succeeds.
            if (!TextUtils.isEmpty(shareUri)) {
                shareDialog.mUrl = shareUri
                shareDialog.mHash = hash
                if (ProgressDialogFragment.dismissProgressDialog(shareDialog.childFragmentManager)) {
                    if (!UtilsCommon.isDead(shareDialog) && shareDialog.share(shareDialog.prepareShareData())) {
                        shareDialog.dismissAllowingStateLoss()
                    }
                }
            } else if (!TextUtils.equals(shareDialog.mHash, hash)) {
                shareDialog.mUrl = null
                shareDialog.mHash = hash
            }
        }
        // With no share link yet a background job is started. isActive(hash) keeps a repeated tap
        // on the same request from starting a second job. This needs the fragment attached, since
        // context is force-unwrapped.
        if (TextUtils.isEmpty(mShareUri)) {
            // No share link yet: start creating it in the background with a progress notification
            val service = HackathonShareService.getInstance(context!!)
            if (!service.isActive(hash)) {
                val notificationTitle = service.context.getString(R.string.share_notification_title)
                val builder = NotificationUtils.createSavingAndSharingNotificationBuilder(service.context)
                builder.setTicker(notificationTitle)
                builder.setContentTitle(notificationTitle)
                builder.setSmallIcon(R.drawable.ic_notification_processing)
                builder.setWhen(System.currentTimeMillis())
                // Sets an indeterminate progress bar, since the job reports no percentage here.
                builder.setProgress(100, 0, true)
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                // Auto-cancel and ongoing flags
                builder.setAutoCancel(true)
                builder.setOngoing(true)
                val notification: Notification = builder.build()
                // The job runs under hash as its key, which is what isActive checks for.
                service.runAsync(hash, notification, "VM-HackathonShS", true) {
                    service.share(hash)
                }
            }
        }
    }

    companion object {
        /**
         * Also used as the SharedPreferences file name in handleDeepLink.
         */
        @JvmField
        val TAG: String = UtilsCommon.getTag(HackathonTabFragment::class.java.simpleName)

        /**
         * Writes a non-empty team to preferences with commit, so it is on disk before returning;
         * context must be non-null only in that case. Non-empty lp_ values are posted as a sticky
         * LpParams event, and a stale one is removed if none exist. For example, query
         * team=red&lp_a=1&lp_b= stores red and posts {lp_a=1}.
         */
        @JvmStatic
        @SuppressLint("ApplySharedPref")
        fun handleDeepLink(context: Context?, uri: Uri) {
            var lpParams: LpParams? = null
            val team = uri.getQueryParameter("team")
            if (!TextUtils.isEmpty(team)) {
                context!!.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    .edit()
                    .putString("team", team)
                    .commit()
            }
            val paramNames = uri.queryParameterNames
            if (!UtilsCommon.isEmpty(paramNames)) {
                lpParams = LpParams()
                for (key in paramNames) {
                    if (key == null) {
                        continue
                    }
                    if (key.startsWith("lp_")) {
                        val param = uri.getQueryParameter(key)
                        if (!TextUtils.isEmpty(param)) {
                            lpParams[key] = param
                        }
                    }
                }
            }
            val events = EventBus.getDefault()
            if (UtilsCommon.isEmpty(lpParams)) {
                events.removeStickyEvent(LpParams::class.java)
            } else {
                events.postSticky(lpParams)
            }
        }
    }
}
