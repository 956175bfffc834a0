/*
 * Shows one app tab as a web page: a loader supplies the tab's main URL and a timeout, loadMainUrl
 * adds device-info parameters and a random "rnd" query before loading it, and WebTabWebViewClient
 * sends callback URIs from the page to a chain of action processors while decorating ordinary
 * navigation the same way. WebView setup failures, timeouts, missing network and page errors end
 * in showError, which blanks the page and shows an error panel. Back presses are first offered to
 * the page's onBackPressed() script, with a 200 ms native fallback. @State fields keep the URLs
 * and the pending callback name across recreation.
 */
package com.velvador.photostudio.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.color.MaterialColors
import com.google.gson.annotations.SerializedName
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.utils.network.ServerHosts
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.activities.WebBannerTestActivity
import com.velvador.photostudio.activities.portrait.WebBannerTestActivityPortrait
import com.velvador.photostudio.ads.interstitial.AdMobInterstitialAd
import com.velvador.photostudio.broadcasts.ConnectionLiveData
import com.velvador.photostudio.controls.webview.BaseWebViewClient
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.exceptions.NoInternetException
import com.velvador.photostudio.exceptions.WebTimeoutException
import com.velvador.photostudio.loaders.FakeWebTabLoader
import com.velvador.photostudio.loaders.WebTabLoader
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.gson.Helper
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.web.FixVideoPosterWebChromeClient
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.JsPriceSetter
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.photostudio.utils.web.WebViewController
import com.velvador.photostudio.utils.web.processors.GetAppVersionCodeProcessor
import com.velvador.photostudio.utils.web.processors.GetCommonParamsProcessor
import com.velvador.photostudio.utils.web.processors.NativeInstalledAppsProcessor
import com.velvador.photostudio.utils.web.processors.NativePhotoSelectProcessor
import com.velvador.photostudio.utils.web.processors.NativeShareProcessor
import com.velvador.photostudio.utils.web.processors.OpenBannerProcessor
import com.velvador.photostudio.utils.web.processors.TimeoutProcessor
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.CustomBounceInterpolator
import com.velvador.stickers.utils.SimpleAnimatorListener
import com.velvador.stickers.utils.UtilsCommon
import com.jaltatec.instagramhelper.InstagramHelper
import com.jaltatec.instagramhelper.InstagramLoginActivity

import icepick.State

import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.Random
import java.util.concurrent.atomic.AtomicLong

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

import unnamed.ConnectionChangeObserver
import unnamed.GetDeepLinkParamsTask
import unnamed.HandleGetDeeplinkParamsAsyncCallback
import unnamed.HandleRateDialogResultCallback

open class WebTabFragment : ToolbarFragment(), MainTabsFragment.OnPageSelectedListener, LoaderManager.LoaderCallbacks<Pair<String, Int>?>, BaseActivity.OnBackPressedListener, KeyboardVisibilityEventListener, WebViewController {

    /**
     * Created lazily by loginWithPermissions and registered with LoginManager only at that moment,
     * so one Facebook callback per fragment instance routes login outcomes to
     * sendPermissionsResult.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Keyboard visibility registration made in onViewCreated; onDestroyView releases it by casting
     * to SimpleUnregistrar.
     */
    var unregistrar: Unregistrar? = null
    /**
     * True only while applyKeyboardState has recolored the status bar for an open keyboard, so
     * closing the keyboard restores the color only when it was actually changed.
     */
    var statusBarChanged = false
    /**
     * Built once per fragment instance and reused by later views; onViewCreated registers it on
     * the banner content URI and onDestroyView unregisters it.
     */
    var bannerObserver: ContentObserver? = null

    /**
     * Replaced on each "preloadAd" page action for which interstitial settings exist for this tab.
     */
    var interstitialAd: AdMobInterstitialAd? = null

    /**
     * Read from the "tab" Parcelable or from Intent.EXTRA_UID; it must be set before the web view
     * client is built, because the subscription processor and the deep-link task capture it.
     */
    var tabId = 0

    var tabLegacyId: String? = null

    /**
     * Equals the legacy id when the fragment got a "tab" Parcelable, otherwise it is prefixed:
     * legacy id "x" gives "web_tab_x". It is handed to the subscription and purchase processor.
     */
    var cacheKey: String? = null

    var errorContainer: View? = null
    var retryButton: View? = null
    var errorText: TextView? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set to null when WebView setup throws or the view is destroyed; most methods treat null as
     * "nothing to load" and return early.
     */
    var webView: WebView? = null
    /**
     * Cleared in onDestroyView, so each new view gets a fresh client from createWebViewClient.
     */
    var webViewClient: WebTabWebViewClient? = null

    /**
     * Created in onViewCreated before the client, which matters because the client's init passes
     * it with !! to several processors.
     */
    var jsController: JsController? = null
    /**
     * Receives the current WebView and runs its script each time onPageFinished accepts a page as
     * ready.
     */
    var jsPriceSetter: JsPriceSetter? = null

    /**
     * Started by loadMainUrl, cancelled by showError, and also placed last in the client's
     * processor chain; it must exist before createWebViewClient runs.
     */
    var timeoutProcessor: TimeoutProcessor? = null

    /**
     * Theme color mainBgColor, reapplied to the WebView on every reset and after loading
     * about:blank.
     */
    var backgroundColor: Int = 0

    /**
     * True between onPageSelected2 and onPageDeselected; kept across recreation through the saved
     * state.
     */
    @JvmField
    @State
    var mOnPageSelected: Boolean = false

    /**
     * Asks onPageFinished to clear the WebView history once the awaited page is ready; set after
     * each main load and by resetState, and consumed once.
     */
    @JvmField
    @State
    var mClearHistory: Boolean = false

    /**
     * Created in onCreate so it exists before onViewCreated builds the processor chain, which
     * dereferences it with !!.
     */
    var editMaskProcessor: WebActionUriParser.EditMaskEventProcessor? = null

    /**
     * Main URL exactly as the loader returned it; loadMainUrl compares it to skip reloading an
     * unchanged page.
     */
    @JvmField
    @State
    var mMainUrl: String? = null

    /**
     * The decorated URL actually passed to loadUrl; onPageError compares it with the WebView's URL
     * to report whether the main page failed.
     */
    @JvmField
    @State
    var mMainUrlWithCommonParams: String? = null

    /**
     * Last in-page navigation target recorded by shouldOverrideUrlLoading; loadMainUrl also treats
     * a match with it as "already showing".
     */
    @JvmField
    @State
    var mCurrentUrl: String? = null

    /**
     * URL that onPageFinished waits for before marking the page ready; when empty, any finished
     * page is accepted. Only the restored-state branch of onViewCreated sets it.
     */
    @JvmField
    @State
    var mUrlToLoad: String? = null

    /**
     * Subscription values in effect at the last main load; any change forces a reload even when
     * the URL is the same.
     */
    @JvmField
    @State
    var mSubsParams: HashMap<String, String?>? = null

    /**
     * Wall-clock time of the last onStop. Starting at Long.MAX_VALUE makes now - mOnStopTime
     * negative, so the expiration check in onStart cannot fire before a first stop.
     */
    @JvmField
    @State
    var mOnStopTime = java.lang.Long.MAX_VALUE

    /**
     * Name of the page's JavaScript function waiting for a permission or edit-mask result; results
     * are sent as name(json).
     */
    @JvmField
    @State
    var mJsCallbackFunc: String? = null

    val backPressedListener = WebOnBackPressedListener()

    /**
     * The page counts as ready only when resumed, when a main or current URL is known, when view
     * and client exist, and when onPageFinished has set pageReady; back handling asks the page
     * only in that state.
     */
    override fun isReady(): Boolean =
        isResumed && (!TextUtils.isEmpty(mCurrentUrl) || !TextUtils.isEmpty(mMainUrl)) && webView != null && webViewClient != null && webViewClient!!.pageReady

    /**
     * Every loader lookup in this class goes through this id, so a subclass that overrides it gets
     * a separate loader.
     */
    open val loaderId: Int
        get() = 1413397399

    override fun onVisibilityChanged(isOpen: Boolean) {
        Log.i(logTag, "onKeyboard VisibilityChanged: isOpen=$isOpen")
        applyKeyboardState(isOpen)
    }

    /**
     * Tells the page it was selected via webview_tab_selected() and routes the activity's back
     * presses to this fragment.
     */
    override fun onPageSelected2() {
        mOnPageSelected = true

        if (jsController != null) {
            jsController!!.enqueueScript("webview_tab_selected();")
        }

        val activity = activity
        if (activity is ToolbarActivity) {
            activity.setBackPressedListener(this)
        }
    }

    /**
     * Clears the activity's back listener only if it is still this fragment, so a listener another
     * tab installed meanwhile is kept.
     */
    override fun onPageDeselected() {
        mOnPageSelected = false

        val activity = activity
        if (activity is ToolbarActivity) {
            if (activity.backPressedListener === this) {
                activity.backPressedListener = null
            }
        }
    }

    /**
     * Defers to WebOnBackPressedListener while the fragment is valid; returning false lets the
     * activity handle the press.
     */
    override fun handleBackPressed(byGesture: Boolean): Boolean {
        if (!UtilsCommon.isFragmentInvalid(this)) {
            return backPressedListener.handleBackPressed(byGesture)
        }
        return false
    }

    override fun onLoaderReset(loader: Loader<Pair<String, Int>?>) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mask processor sends its result scripts through jsController and stores the callback
        // name in mJsCallbackFunc; it captures mJsCallbackFunc as it is when onCreate runs.
        editMaskProcessor = object : WebActionUriParser.EditMaskEventProcessor(this, mJsCallbackFunc, "webtab") {
            override fun onMasksResult(script: String) {
                if (jsController != null) {
                    jsController!!.enqueueScript(script)
                }
            }

            override fun runCallback(callback: String?) {
                this@WebTabFragment.mJsCallbackFunc = callback
            }
        }
    }

    /**
     * Any Throwable during inflation is reported and replaced by the error layout showing the
     * message; onViewCreated recognizes that layout by its root id and skips setup.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            return inflater.inflate(R.layout.web_tab, container, false)
        } catch (t: Throwable) {
            val ctx = requireContext()
            t.printStackTrace()
            AnalyticsUtils.reportException(t, ctx)
            val errView = inflater.inflate(R.layout.web_tab_error, container, false)
            (errView.findViewById<View>(R.id.error_text) as TextView).text = getString(R.string.error_unknown, t.message)
            return errView
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (view.id == R.id.web_error_container) {
            // onCreateView catch
            return
        }

        val ctx = requireContext()

        // Two argument shapes are accepted: a "tab" Parcelable, or the Intent.EXTRA_UID and
        // "tab_legacy_id" pair built by createArguments. Arguments must be present.
        val args = arguments
        if (args!!.containsKey("tab")) {
            val tab = args.getParcelable<Tab>("tab")
            this.tabId = tab!!.id
            this.tabLegacyId = tab.legacyId
            this.cacheKey = tabLegacyId
        } else {
            this.tabId = args.getInt(Intent.EXTRA_UID)
            this.tabLegacyId = args.getString("tab_legacy_id")
            this.cacheKey = "web_tab_" + tabLegacyId
        }

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        AppHelpers.tintSwipeRefreshLayout(swipeRefreshLayout)
        // The listener disables pull-to-refresh before refreshing so the gesture cannot be
        // repeated while a reload is in flight; refresh, hideRefreshing and showError turn it on
        // and off again.
        swipeRefreshLayout!!.setOnRefreshListener {
            if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
                return@setOnRefreshListener
            }

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout!!.isEnabled = false
            }

            refresh()
        }
        // Pull-to-refresh starts disabled; refresh enables it only while an existing loader is
        // forced to reload.
        swipeRefreshLayout!!.setEnabled(false)

        webView = view.findViewById(R.id.web_view)
        backgroundColor = MaterialColors.getColor(webView!!, R.attr.mainBgColor)
        jsController = JsController(this, logTag, this, webView)
        jsPriceSetter = JsPriceSetter(this, logTag)

        errorContainer = view.findViewById(R.id.web_error_container)
        errorText = view.findViewById(R.id.error_text)
        retryButton = view.findViewById(R.id.retry)
        retryButton!!.setOnClickListener{ refresh() }

        // Tied to the view's lifecycle; on timeout it logs the tab loading error with the current
        // URL and shows WebTimeoutException.
        timeoutProcessor = object : TimeoutProcessor(ctx, viewLifecycleOwner, tabLegacyId) {
            override fun onTimeout() {
                AnalyticsEvent.logWvTabLoadingError(ctx, true, null, "web_tab_timeout", tabLegacyId, webView!!.url)
                showError(WebTimeoutException())
            }
        }


        try {
            webView!!.setBackgroundColor(backgroundColor)
            // The client is created here, after jsController, timeoutProcessor, tabId and cacheKey
            // are set, because its init needs all of them.
            if (webViewClient == null) {
                webViewClient = createWebViewClient()
            }
            webView!!.webViewClient = webViewClient!!
            webView!!.webChromeClient = FixVideoPosterWebChromeClient(logTag)

            val settings = webView!!.settings
            Utils.configureWebSettings(settings)
            settings.domStorageEnabled = true

            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        } catch (t: Throwable) {
            if (webView != null) {
                webView = null
            }
            showError(t)
        }

        // Cleared first so that only the restored-state branch below can leave a URL for
        // onPageFinished to wait for.
        mUrlToLoad = null

        // Three cases: no network shows an error; a non-empty saved WebView state is restored and
        // its page reloaded with fresh parameters; otherwise URL state is cleared and the loader
        // is started.
        if (!UtilsCommon.isNetworkAvailable(ctx)) {
            showError(NoInternetException(ctx))
        } else if (savedInstanceState != null && savedInstanceState.getBundle("web_view_state") != null && savedInstanceState.getBundle("web_view_state")!!.size() > 0) {
            webView!!.restoreState(savedInstanceState.getBundle("web_view_state")!!)
            var url: String? = null
            try {
                url = webView!!.url
                if (!TextUtils.isEmpty(url)) {
                    if (URLUtil.isValidUrl(url)) {
                        // The restored URL gets device-info parameters and a new "rnd" value
                        // again, the same way as a first load.
                        var newUrl = webViewClient!!.rewriteUrl(ctx, url)
                        newUrl = webViewClient!!.addRandomQueryString(newUrl)
                        // With history, every entry is stepped back before loading the fresh URL;
                        // without history, the URL is loaded and the history cleared.
                        if (webView!!.canGoBack()) {
                            do {
                                webView!!.goBack()
                            } while (webView!!.canGoBack())
                            webView!!.loadUrl(newUrl!!)
                        } else {
                            webView!!.loadUrl(newUrl!!)
                            webView!!.clearHistory()
                        }
                        // onPageFinished will now ignore every finished page except this one
                        // before it marks the page ready.
                        mUrlToLoad = newUrl
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                AnalyticsUtils.logMessage("this.mWebView.getUrl() = $url")
                AnalyticsUtils.reportException(e, ctx)
            }

        } else {
            // Forgetting the URLs and subscription values keeps loadMainUrl from skipping the
            // loader result as unchanged.
            mMainUrl = null
            mCurrentUrl = null
            mUrlToLoad = null
            mSubsParams = null
            startLoadIfConnected()
        }

        unregistrar = Utils.registerKeyboardListener(activity!!, this)

        ConnectionLiveData.observeConnection(context, this, ConnectionChangeObserver(this))

        // The observer uses the main looper, so onChange runs on the UI thread; it ignores
        // notifications it caused itself.
        if (bannerObserver == null) {
            bannerObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun deliverSelfNotifications(): Boolean {
                    return false
                }

                override fun onChange(selfChange: Boolean) {
                    // resetState(false) clears the URL state without loading about:blank, so
                    // refresh loads the main URL again instead of skipping it.
                    resetState(false)
                    refresh()
                }
            }
        }

        // Registered with notifyForDescendants set to true, so changes to URIs below banner/all
        // also trigger it.
        ctx.contentResolver.registerContentObserver(Utils.buildContentUri("banner/all"), true, bannerObserver!!)
    }

    /**
     * Handles only request code 7373, the one used to start InstagramLoginActivity. A token is
     * read only on RESULT_OK; otherwise a null token turns into an empty "result" in
     * PermissionsResult. With callback "cb" the page gets cb(<JSON of the result>).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != 7373) {
            return
        }

        val instaAccessToken = if (resultCode == Activity.RESULT_OK) data!!.getStringExtra("insta_result_token") else null
        if (TextUtils.isEmpty(mJsCallbackFunc)
                || UtilsCommon.isFragmentInvalid(this@WebTabFragment)
                || webView == null || jsController == null) {
            return
        }
        val res = PermissionsResult(instaAccessToken, null, null)
        jsController!!.enqueueScript(
                mJsCallbackFunc + "(" + Helper.getGson().toJson(res) + ")")
    }

    /**
     * Reports the error first, then, if the fragment is still valid, blanks the page with
     * about:blank, stops the spinner, cancels the timeout and shows the error panel.
     */
    fun showError(t: Throwable) {
        val ctx = context
        Log.e(logTag, "", t)
        AnalyticsUtils.reportException(t, ctx)

        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
            return
        }

        resetState(true)

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout!!.isRefreshing = false
            swipeRefreshLayout!!.setEnabled(false)
        }

        timeoutProcessor!!.cancelTimeout()
        // Destroying the loader makes the next refresh or onStart create a new one through
        // startLoadIfConnected; back handling returns false while no loader exists.
        LoaderManager.getInstance(this).destroyLoader(loaderId)

        val errorHtml = ErrorHandler.getErrorText(ctx, t, false)

        errorContainer!!.visibility = View.VISIBLE

        retryButton!!.visibility = if (webView == null) View.GONE else View.VISIBLE


        // When the device is offline the generic no-connection text replaces the error-specific
        // text.
        errorText!!.text = if (UtilsCommon.isNetworkAvailable(requireContext())) errorHtml else getString(R.string.no_connection)

        errorText!!.clearAnimation()
        errorText!!.translationY = 0f
        // The text drops 16 dp with a bounce over 700 ms and is put back at 0 when the animation
        // ends or is cancelled.
        val offset = UtilsCommon.dpToPx(16).toFloat()
        errorText!!.animate()
                .translationY(offset)
                .setDuration(700)
                .setInterpolator(CustomBounceInterpolator())
                .setListener(object : SimpleAnimatorListener.EndOrCancelAnimatorListener() {
                    override fun onEndOrCancel(canceled: Boolean) {
                        if (!UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
                            errorText!!.translationY = 0f
                        }
                    }
                })
                .start()
    }

    /**
     * With an existing loader, forceLoad re-runs it and shows the spinner; otherwise a new loader
     * is started if online. Either way the result arrives in onLoadFinished, and loadMainUrl skips
     * the reload when URL and subscription values are unchanged.
     */
    fun refresh() {
        if (webView == null) {
            return
        }

        ErrorHandler.hideSnackbars()
        errorContainer!!.visibility = View.GONE

        val loader = LoaderManager.getInstance(this).getLoader<Any>(loaderId)
        if (loader != null) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout!!.isRefreshing = true
                swipeRefreshLayout!!.isEnabled = true
            }

            loader.forceLoad()
        } else {
            startLoadIfConnected()
        }
    }

    /**
     * Subclasses may supply a different client; this one passes shouldRetry = true, so sub-request
     * errors do not replace the page with the error panel.
     */
    open fun createWebViewClient(): WebTabWebViewClient {
        return WebTabWebViewClient(this, true)
    }

    /**
     * Holds the fragment weakly for getLifecycleOwner and builds its processor chain in init, so
     * the fragment's jsController, timeoutProcessor, editMaskProcessor, tabId and cacheKey must be
     * set before construction.
     */
    open inner class WebTabWebViewClient(fragment: Fragment, shouldRetry: Boolean) : BaseWebViewClient(fragment.requireContext(), shouldRetry), WebActionUriParser.ActionCallBack {

        val fragmentRef: WeakReference<Fragment>
        val shouldRetry: Boolean
        val actionProcessor: WebActionUriParser.ActionProcessor
        val multiProcessorField: WebActionUriParser.ActionProcessor
        val processorField: WebActionUriParser.ActionProcessor

        /**
         * Set by onPageFinished once the awaited page finishes, and cleared on every in-page
         * navigation that the client loads itself.
         */
        var pageReady: Boolean = false

        override fun getLifecycleOwner(): LifecycleOwner? = fragmentRef.get()

        /**
         * Open so a subclass can route callback URIs to a different processor.
         */
        open val rootProcessor: WebActionUriParser.ActionProcessor
            get() = processorField

        init {
            this.fragmentRef = WeakReference(fragment)
            this.shouldRetry = shouldRetry
            // Handles the hosts preloadAd, showAd, nativeFacebookPerms, nativeInstagramPerms,
            // getDeeplinkParams, showBannerById and rateApp; returning false means this processor
            // did not handle the URI.
            this.actionProcessor = object : WebActionUriParser.ActionProcessor {

                @Suppress("CascadeIf")
                override fun process(host: String, uri: Uri): Boolean {
                    // Actions are refused unless the fragment is valid and resumed, so a page in a
                    // background tab cannot start flows.
                    if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)
                            || this@WebTabFragment.lifecycle.currentState != Lifecycle.State.RESUMED) {
                        return false
                    }
                    if ("preloadAd" == host) {
                        val adMobSettings = Settings.getWebInterstitialAdSettings(requireContext(), tabLegacyId)

                        if (adMobSettings == null) {
                            return true
                        }

                        interstitialAd = AdMobInterstitialAd(requireContext(), adMobSettings, tabLegacyId)
                        return true
                    } else if ("showAd" == host) {
                        val queryShown = uri.getQueryParameter("adShown")
                        if (TextUtils.isEmpty(queryShown)) {
                            onError(uri, null, "missing callback func", null)
                            return true
                        }

                        val queryClosed = uri.getQueryParameter("adClosed")
                        if (TextUtils.isEmpty(queryClosed)) {
                            onError(uri, null, "missing callback func", null)
                            return true
                        }

                        val fragment = this@WebTabFragment

                        val jsController = fragment.jsController
                        if (jsController != null) {
                            jsController.enqueueScript("$queryShown(0)")
                        }
                        return true
                    } else if ("nativeFacebookPerms" == host) {
                        val queryFunc = uri.getQueryParameter("func")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onError(uri, null, "missing callback func", null)
                            return true
                        }
                        var perms: Array<String>? = null
                        val queryPerms = uri.getQueryParameter("perms")
                        // Spaces are removed before splitting: "email, public_profile" becomes
                        // ["email", "public_profile"], "email" becomes ["email"], and a missing
                        // value leaves perms null.
                        if (!TextUtils.isEmpty(queryPerms)) {
                            try {
                                val prepared = queryPerms!!.replace(" ", "")
                                perms = if (UtilsCommon.containsChar(prepared, ',')) {
                                    prepared.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                } else {
                                    arrayOf(prepared)
                                }
                            } catch (t: Throwable) {
                                onError(uri, queryFunc, "Invalid perms", t)
                                return true
                            }

                        }

                        val fragment = this@WebTabFragment
                        ErrorHandler.hideSnackbars()
                        fragment.errorContainer!!.visibility = View.GONE

                        if (UtilsCommon.isFragmentInvalid(fragment)) {
                            return true
                        }

                        fragment.mJsCallbackFunc = queryFunc

                        // Without a usable token the login flow starts at once; otherwise the
                        // token is refreshed first and its granted permissions are checked.
                        val accessToken = AccessToken.getCurrentAccessToken()
                        if (accessToken == null || accessToken.isExpired
                                || TextUtils.isEmpty(accessToken.token)) {
                            fragment.loginWithPermissions(perms)
                            return true
                        }

                        val permsFinal = perms
                        AccessTokenManager.getInstance().refreshCurrentAccessToken(object : AccessToken.AccessTokenRefreshCallback {
                            override fun OnTokenRefreshed(accessToken: AccessToken?) {
                                if (UtilsCommon.isFragmentInvalid(fragment)) {
                                    return
                                }

                                // Each requested permission must be granted; the first one missing
                                // restarts login with the full list instead of sending a result.
                                if (!UtilsCommon.isEmptyArray(permsFinal)) {
                                    val granted = accessToken!!.permissions
                                    for (perm in permsFinal!!) {
                                        if (!granted.contains(perm)) {
                                            fragment.loginWithPermissions(permsFinal)
                                            return
                                        }
                                    }
                                }

                                sendPermissionsResult(fragment, accessToken)
                            }

                            override fun OnTokenRefreshFailed(exception: FacebookException?) {
                                if (UtilsCommon.isFragmentInvalid(fragment)) {
                                    return
                                }

                                fragment.loginWithPermissions(permsFinal)
                            }
                        })

                        return true
                    } else if ("nativeInstagramPerms" == host) {
                        val queryFunc = uri.getQueryParameter("func")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onError(uri, null, "missing callback func", null)
                            return true
                        }
                        val queryPerms = uri.getQueryParameter("perms")
                        if (TextUtils.isEmpty(queryPerms)) {
                            onError(uri, queryFunc, "Empty perms", null)
                            return true
                        }

                        val fragment = this@WebTabFragment
                        ErrorHandler.hideSnackbars()
                        fragment.errorContainer!!.visibility = View.GONE

                        if (UtilsCommon.isFragmentInvalid(fragment)
                                || fragment.isStateSaved) {
                            return true
                        }
                        fragment.mJsCallbackFunc = queryFunc

                        Objects.requireNonNull(queryPerms, "scope == null")
                        val ctx = fragment.context
                        val bundle = Bundle()
                        // MessageFormat fills {0} with the app id and {1} with the URL-encoded
                        // redirect; the scope is appended afterwards as "&scope=" plus the
                        // requested permissions.
                        val authUrl = MessageFormat.format(
                                ServerHosts.resolve("https://api.instagram.com/oauth/authorize/?app_id={0}&redirect_uri={1}&response_type=code"),
                                "YOUR_INSTAGRAM_APP_ID",
                                InstagramHelper.urlEncode(ServerHosts.resolve("https://auth.app.example/ig/access_token")))
                        bundle.putBoolean("insta_use_graph_api", true)
                        val fullAuthUrl = if (!TextUtils.isEmpty(queryPerms)) "$authUrl&scope=$queryPerms" else authUrl
                        val intent = Intent(ctx, InstagramLoginActivity::class.java)
                        bundle.putString("insta_auth_url", fullAuthUrl)
                        bundle.putString("insta_redirect_url", ServerHosts.resolve("https://auth.app.example/ig/access_token"))
                        intent.putExtras(bundle)
                        ToolbarActivity.withThemeExtra(fragment.activity, intent)
                        // The result comes back in onActivityResult under the same request code
                        // 7373.
                        fragment.startActivityForResult(intent, 7373)

                        fragment.markLaunched()

                        return true
                    } else if ("getDeeplinkParams" == host) {
                        val queryFunc = uri.getQueryParameter("func")
                        val queryReset = uri.getQueryParameter("clear")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onError(uri, null, "missing callback func", null)
                            return true
                        }

                        // The reset flag is true only when "clear" trims to exactly "1": " 1 "
                        // gives true, "true" gives false.
                        val task = GetDeepLinkParamsTask(
                                requireContext().applicationContext,
                                tabId,
                                !TextUtils.isEmpty(queryReset) && "1" == queryReset!!.trim { it <= ' ' })

                        // The task runs bound to this fragment's lifecycle, and the callback gets
                        // the page's function name to send the parameters back.
                        KtUtils.executeAsyncOnLifecycle("getDeepLinkParams",
                                this@WebTabFragment, task, HandleGetDeeplinkParamsAsyncCallback(this@WebTabFragment, queryFunc))

                        return true
                    } else if ("showBannerById" == host) {
                        // A missing id is treated as handled with no effect.
                        val id = uri.getQueryParameter("id")
                        if (TextUtils.isEmpty(id)) {
                            return true
                        }

                        val ctx = requireContext()
                        // Opens the test banner screen, using the portrait variant when
                        // Utils.shouldHoldPortrait says so; the banner is named "Test_" plus the
                        // id.
                        val intent = Intent(ctx, if (Utils.shouldHoldPortrait(ctx)) WebBannerTestActivityPortrait::class.java else WebBannerTestActivity::class.java)
                        val banner = Banner("Test_$id", false)
                        val extras = Bundle()
                        extras.putParcelable(Banner.EXTRA, banner)
                        extras.putSerializable("query_params", null)
                        extras.putBoolean("show_due_to_user_action", false)
                        extras.putString("banner_id", id)

                        startActivity(intent.putExtras(extras))
                        return true
                    } else if ("rateApp" == host) {
                        // Without a "func" parameter the review dialog is shown with no callback
                        // to the page.
                        val callbackFunc = uri.getQueryParameter("func")
                        val c = requireActivity()
                        val callback =
                                if (TextUtils.isEmpty(callbackFunc)) null else HandleRateDialogResultCallback(
                                        this@WebTabFragment, callbackFunc)

                        RateUsDialogFragment.showGooglePlayReview(c, callback)
                        return true
                    }
                    return false
                }
            }

            // Subscription and purchase processor keyed by the tab id as a string and the cache
            // key.
            this.multiProcessorField = object : WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor(
                    this@WebTabFragment, tabId.toString(), cacheKey) {}

            // All listed processors are handed to MultiActionProcessor in this order; several take
            // jsController, editMaskProcessor or timeoutProcessor with !!, so the client cannot be
            // built before those exist.
            this.processorField = WebActionUriParser.MultiActionProcessor(
                    WebActionUriParser.OpenUrlEventProcessor(this@WebTabFragment.context, this),
                    actionProcessor,
                    multiProcessorField,
                    NativePhotoSelectProcessor(this@WebTabFragment, this, jsController!!),
                    NativeInstalledAppsProcessor(this@WebTabFragment.requireContext(), this, jsController!!),
                    GetAppVersionCodeProcessor(this, jsController!!),
                    OpenBannerProcessor(this@WebTabFragment, this, jsController!!),
                    WebActionUriParser.NativeAnalyticsEventProcessor(this@WebTabFragment.context, tabLegacyId),
                    WebActionUriParser.CelebChallengeEventProcessor(this@WebTabFragment, tabLegacyId),
                    WebActionUriParser.DollEventProcessor(this@WebTabFragment, tabLegacyId),
                    editMaskProcessor!!,
                    object : WebActionUriParser.NeuroPortraitActionProcessor(this@WebTabFragment.context, tabLegacyId) {

                        // A saved fragment state counts as "launching", so no new launch is
                        // attempted at that point.
                        override fun isLaunching(): Boolean {
                            return isStateSaved
                        }

                        override fun prepareLaunch() {
                            markLaunched()
                        }

                        override fun decorateIntent(intent: Intent): Intent {
                            return ToolbarActivity.withThemeExtra(this@WebTabFragment.activity, intent)
                        }
                    },
                    GetCommonParamsProcessor(this@WebTabFragment.requireContext(), this, jsController!!),
                    NativeShareProcessor(this@WebTabFragment, this, jsController!!),
                    timeoutProcessor!!)
        }


        /**
         * When a callback name is given the page receives an error object: func "cb" and message
         * "Invalid perms" give cb({"error":"Invalid perms"}). Logging and crash reporting happen
         * only when a throwable is passed.
         */
        override fun onError(uri: Uri, callbackFunc: String?, message: String, t: Throwable?) {
            if (callbackFunc != null && jsController != null) {
                jsController!!.enqueueScript("$callbackFunc({\"error\":\"$message\"})")
            }
            val fullMessage = "$message, uri: $uri"
            if (t != null) {
                Log.e(logTag, fullMessage, t)
                AnalyticsUtils.logMessage(fullMessage)
                AnalyticsUtils.reportException(t, this@WebTabFragment.context)
            }
        }

        /**
         * Ignores about:blank, which resetState(true) loads, so the blank page does not stop the
         * spinner; the spinner is stopped only while a loader exists.
         */
        fun hideRefreshing(url: String?) {
            val fragment = this@WebTabFragment
            if (UtilsCommon.isFragmentInvalid(fragment)) {
                return
            }

            if (!"about:blank".equals(url, ignoreCase = true)) {
                val loader = LoaderManager.getInstance(fragment).getLoader<Any>(fragment.loaderId)
                if (loader != null && swipeRefreshLayout != null) {
                    swipeRefreshLayout!!.isRefreshing = false
                    swipeRefreshLayout!!.isEnabled = false
                }
            }
        }

        /**
         * With no awaited URL any finished page is accepted; otherwise only the awaited one.
         * Acceptance marks the page ready, notifies jsController, runs the price script, clears
         * history once if requested and stops the spinner.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)

            val fragment = this@WebTabFragment
            if (UtilsCommon.isFragmentInvalid(fragment)) {
                return
            }

            var should = TextUtils.isEmpty(mUrlToLoad)
            if (!should) {
                should = TextUtils.equals(mUrlToLoad, url)
            }

            if (should) {
                pageReady = true
                mUrlToLoad = null

                if (jsController != null) {
                    jsController!!.enqueueScript(null)
                }
                if (jsPriceSetter != null) {
                    jsPriceSetter!!.webView = webView
                    jsPriceSetter!!.executeJs()
                }

                if (mClearHistory && webView != null) {
                    mClearHistory = false
                    webView!!.clearHistory()
                }

                hideRefreshing(url)
            }
        }

        /**
         * Each error is logged with a flag telling whether the WebView was on the main decorated
         * URL. Errors on the main request, with retry off, or while offline show the error panel;
         * a failed sub-request while online is only reported and the spinner hidden.
         */
        override fun onPageError(
                url: String?,
                mainRequest: Boolean,
                statusCode: Int?,
                errorString: String?
        ) {
            val ctx = this@WebTabFragment.context
            if (webView != null && ctx != null) {
                AnalyticsEvent.logWvTabLoadingError(ctx, TextUtils.equals(mMainUrlWithCommonParams, webView!!.url), statusCode, errorString, tabLegacyId, url)
            }

            val message = if (TextUtils.isEmpty(errorString)) "url: $url" else "$errorString, url: $url"
            val throwable = HttpException(statusCode, message, errorString)

            if (!shouldRetry || mainRequest || !UtilsCommon.isNetworkAvailable(this@WebTabFragment.context)) {
                showError(throwable)
                return
            }

            Log.e(logTag, "", throwable)
            AnalyticsUtils.reportException(throwable, this@WebTabFragment.context)
            hideRefreshing(if (webView != null) webView!!.url else null)
        }

        /**
         * Returning true stops the WebView's own navigation. Invalid fragments and empty requests
         * are swallowed, callback URIs go to rootProcessor, and other links are recorded, marked
         * not ready and loaded again with device info and a new "rnd" value.
         */
        @TargetApi(21)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            if (UtilsCommon.isFragmentInvalid(this@WebTabFragment) || request == null) {
                return true
            }

            val uri = request.url
            if (UtilsCommon.isEmptyUri(uri)) {
                return true
            }

            if (WebActionUriParser.isCallbackUri(uri)) {
                WebActionUriParser.dispatchUri(uri, rootProcessor)
                return true
            }
            if (super.shouldOverrideUrlLoading(view, request)) {
                return true
            }

            mCurrentUrl = uri.toString()
            pageReady = false

            val reWriteUri = addRandomQuery(rewriteUri(this@WebTabFragment.context, uri))

            // If rewriting yields nothing, false lets the WebView load the original link itself.
            return if (UtilsCommon.isEmptyUri(reWriteUri)) {
                false } else {
                view.loadUrl(reWriteUri.toString())
                true
            }
        }

        /**
         * String-based variant of the same flow: callback strings are dispatched, other URLs are
         * rewritten and loaded, and an empty rewrite falls back to the WebView's own loading.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
                return true
            }

            if (TextUtils.isEmpty(url)) {
                return true
            }

            if (WebActionUriParser.isCallbackString(url!!)) {
                WebActionUriParser.dispatchString(url, rootProcessor)
                return true
            }

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true
            }

            mCurrentUrl = url
            pageReady = false

            val result = addRandomQueryString(rewriteUrl(this@WebTabFragment.context, url))
            if (!TextUtils.isEmpty(result)) {
                view.loadUrl(result!!)
            } else {
                return false
            }

            return true
        }

        // Instagram hosts are left as they are; other URLs get the device info parameters
        fun rewriteUri(ctx: Context?, uri: Uri?): Uri? {
            if (UtilsCommon.isEmptyUri(uri)) {
                return null
            }

            var rewritten: Uri? = uri
            try {
                val host = uri!!.host
                if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US).endsWith("instagram.com")) {
                    rewritten = AnalyticsDeviceInfo.getInstance(ctx!!).appendToUri(ctx, rewritten!!)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, ctx)
            }

            return rewritten
        }

        /**
         * A URL that fails to parse or rewrite gives null, which callers treat as "use another
         * URL".
         */
        fun rewriteUrl(ctx: Context?, url: String?): String? {
            var uri: Uri?
            try {
                uri = rewriteUri(ctx, Uri.parse(url))
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, ctx)
                uri = null
            }

            return if (UtilsCommon.isEmptyUri(uri)) null else uri!!.toString()
        }

        // Appends a random 4-character "rnd" query parameter
        fun addRandomQuery(uri: Uri?): Uri? {
            var uri = uri
            if (!UtilsCommon.isEmptyUri(uri) && UtilsCommon.isWebUri(uri)) {
                val builder = uri!!.buildUpon()
                val random = Random()
                val rnd = StringBuilder(4)
                for (i in 0 until 4) {
                    rnd.append("0123456789qwertyuiopasdfghjklzxcvbnm"[random.nextInt(36)])
                }
                uri = builder.appendQueryParameter("rnd", rnd.toString()).build()
            }
            return uri
        }

        /**
         * Empty input gives null; if parsing or appending throws, the error is reported and the
         * original URL is returned.
         */
        fun addRandomQueryString(url: String?): String? {
            if (TextUtils.isEmpty(url)) {
                return null
            }

            try {
                var uri: Uri? = null
                if (!TextUtils.isEmpty(url)) {
                    uri = addRandomQuery(Uri.parse(url))
                }
                return uri?.toString()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, null)
            }

            return url
        }
    }


    /**
     * The loader's pair holds the URL first and the timeout second; a null result passes two
     * nulls, which loadMainUrl ignores.
     */
    override fun onLoadFinished(loader: Loader<Pair<String, Int>?>, result: Pair<String, Int>?) {
        if (loader.getId() == loaderId) {
            val url = result?.first
            val timeout = result?.second
            loadMainUrl(url,timeout)
        }
    }

    /**
     * Loads the main URL only when it or the subscription state changed. After a purchase, for
     * example, a new subs_state forces a reload of the same URL. The undecorated URL and the
     * snapshot are stored before loading.
     */
    open fun loadMainUrl(mainUrl: String?, timeout: Int?) {
        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment) || mainUrl == null) {
            return
        }

        val deviceInfo = AnalyticsDeviceInfo.getInstance(requireContext())

        val subsParams = LinkedHashMap<String, String?>(5)
        subsParams["is_pro"] = deviceInfo.isPro
        subsParams["subs_id"] = deviceInfo.subsId
        subsParams["subs_state"] = deviceInfo.subsState
        subsParams["subs_is_trial"] = deviceInfo.subsIsTrial
        subsParams["subs_reason"] = deviceInfo.subsReason

        // Skipped when the subscription values match the last load and the URL equals either the
        // stored main URL or the page the user navigated to.
        if (UtilsCommon.areEqual(subsParams, mSubsParams) && (mainUrl == this.mMainUrl || mainUrl == mCurrentUrl)) {
            return
        }

        mMainUrl = mainUrl
        mCurrentUrl = null
        mUrlToLoad = null
        mSubsParams = subsParams

        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment) || webView == null) {
            return
        }

        // A non-null but empty URL is treated as an error rather than loaded.
        if (TextUtils.isEmpty(mainUrl)) {
            showError(Throwable("web_tab url is empty"))
            return
        }

        try {
            var url: String = mainUrl
            // If rewriting or adding "rnd" gives an empty result, the undecorated URL is loaded
            // instead.
            if (webViewClient != null) {
                var tempUrl = webViewClient!!.rewriteUrl(requireContext(), mainUrl)
                tempUrl = webViewClient!!.addRandomQueryString(tempUrl)
                if (!TextUtils.isEmpty(tempUrl)) {
                    url = tempUrl!!
                }
            }

            // The timeout starts before loadUrl so that a load that never completes still ends in
            // showError.
            timeoutProcessor!!.onStartLoading(timeout)

            mMainUrlWithCommonParams = url
            webView!!.loadUrl(url)
            // Set after loading, so onPageFinished clears the history once this page finishes and
            // back navigation does not return to the previous page.
            mClearHistory = true
        } catch (t: Throwable) {
            showError(t)
        }

    }

    // Lets the page handle back first; falls back to native navigation if it gives no "true" answer within 200 ms
    inner class WebOnBackPressedListener : BaseActivity.OnBackPressedListener, ValueCallback<String>, Runnable {

        /**
         * Elapsed-realtime of the pending back press, or 0 when none is pending. Both the page's
         * answer and the 200 ms timer take it with getAndSet(0), so whichever comes first decides
         * and the other does nothing.
         */
        val lastBackTime = AtomicLong(0)

        /**
         * Native fallback: go back in WebView history unless the page is about:blank; otherwise,
         * only if this fragment is the activity's back listener, unregister it, let the activity
         * handle back, and register it again.
         */
        fun handleBackPress() {
            if (UtilsCommon.isFragmentInvalid(this@WebTabFragment) || webView == null) {
                return
            }

            val loader = LoaderManager.getInstance(this@WebTabFragment).getLoader<Any>(loaderId)
            if (loader == null) {
                return
            }

            if (webView!!.canGoBack() && !"about:blank".equals(webView!!.url, ignoreCase = true)) {
                webView!!.goBack()
                return
            }

            val activity = activity
            if (activity !is ToolbarActivity) {
                return
            }

            if (this@WebTabFragment !== activity.getBackPressedListener()) {
                return
            }

            activity.setBackPressedListener(null)
            activity.onBackPressed()
            activity.setBackPressedListener(this@WebTabFragment)
        }

        /**
         * The page's onBackPressed() result arrives JSON-encoded, so a true return value reads
         * "true"; anything else, such as "null" for no return value, falls back to native handling
         * when the press is still pending.
         */
        override fun onReceiveValue(value: String?) {
            if (lastBackTime.getAndSet(0) > 0 && !"true".equals(value, ignoreCase = true)) {
                handleBackPress()
            }
        }

        /**
         * Runs on its own thread and sleeps again if woken early until 200 ms have passed; if the
         * page has not answered by then, the fallback is posted to the main thread.
         */
        override fun run() {
            val now = SystemClock.elapsedRealtime()

            do {
                try {
                    Thread.sleep(now + 200 - SystemClock.elapsedRealtime())
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.reportException(t, context)
                }
            } while (SystemClock.elapsedRealtime() - now < 200)

            if (lastBackTime.getAndSet(0) > 0) {
                Handler(Looper.getMainLooper())
                        .post(object : Runnable {
                            override fun run() {
                                handleBackPress()
                            }
                        })
            }
        }

        /**
         * While a press is pending, later presses are swallowed. A ready page is asked through
         * evaluateJavascript and the 200 ms timer thread starts; otherwise WebView history is
         * used, and false lets the activity handle the press.
         */
        @SuppressLint("NewApi")
        override fun handleBackPressed(byGesture: Boolean): Boolean {
            if (UtilsCommon.isFragmentInvalid(this@WebTabFragment) || webView == null) {
                return false
            }

            val loader = LoaderManager.getInstance(this@WebTabFragment).getLoader<Any>(loaderId)
            if (loader == null) {
                return false
            }

            if (lastBackTime.get() > 0) {
                return true
            }

            if (isReady()) {
                try {
                    lastBackTime.set(SystemClock.elapsedRealtime())
                    webView!!.evaluateJavascript("onBackPressed()", this)
                    Thread(this, "VM-WebTabF.back").start()
                    return true
                } catch (t: Throwable) {
                    AnalyticsUtils.reportException(t, context)
                    t.printStackTrace()
                }

            }

            if (webView!!.canGoBack() && !"about:blank".equals(webView!!.url, ignoreCase = true)) {
                webView!!.goBack()
                return true
            }

            return false
        }
    }

    /**
     * Resumes the WebView, starts loading if there is no loader and the network is up, and
     * otherwise reloads when the tab was stopped longer than the expiration time: stopped at 1000
     * ms with an expiration of 500 ms, a start at 1600 ms reloads.
     */
    override fun onStart() {
        super.onStart()

        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
            return
        }

        if (webView != null) {
            try {
                webView!!.onResume()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, context)
            }

        }

        val loaderWebTab = LoaderManager.getInstance(this).getLoader<Any>(loaderId)
        if (loaderWebTab == null && UtilsCommon.isNetworkAvailable(requireContext())) {
            refresh()
        } else {
            val now = System.currentTimeMillis()
            val expiration = Settings.getWebTabExpirationTime(requireContext())
            if (now - mOnStopTime > expiration) {
                resetState(false)
                refresh()
            }
        }
    }

    /**
     * Records the stop time read by onStart and pauses the WebView.
     */
    override fun onStop() {
        super.onStop()

        mOnStopTime = System.currentTimeMillis()

        if (webView != null) {
            try {
                webView!!.onPause()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, context)
            }

        }
    }

    /**
     * The WebView state goes under "web_view_state", which onViewCreated restores only when that
     * bundle is non-empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (webView != null) {
            val bundle = Bundle()
            webView!!.saveState(bundle)
            outState.putBundle("web_view_state", bundle)
        }
    }

    /**
     * Releases the keyboard listener and banner observer, restores the closed-keyboard window
     * state, and drops the view and client so the next view builds new ones.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (unregistrar != null) {
            (unregistrar as SimpleUnregistrar).unregister()
        }

        if (bannerObserver != null) {
            context!!.contentResolver.unregisterContentObserver(bannerObserver!!)
        }

        applyKeyboardState(false)

        if (webView != null) {
            webView = null
        }
        webViewClient = null
    }

    /**
     * An open keyboard switches the window to ADJUST_RESIZE, hides MainActivity's bottom
     * navigation and, when the status bar still has the activity's own color, recolors it to
     * colorSurface; closing reverses each of these, restoring the color only if it was changed.
     */
    @TargetApi(21)
    fun applyKeyboardState(isOpen: Boolean) {
        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
            return
        }

        val window = activity!!.window ?: return
        window.setSoftInputMode(if (isOpen) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val update = activity
        if (update is MainActivity) {
            update.updateBottomNavVisibility(!isOpen)
        }

        val baseActivity = update as BaseActivity
        val wndToolbarPrefs = baseActivity.getStatusBarColor(update)
        val curPrefsStatusBarColor: Int? = baseActivity.window.statusBarColor

        if (isOpen && (curPrefsStatusBarColor == null || curPrefsStatusBarColor == wndToolbarPrefs)) {
            baseActivity.setStatusBarColor(MaterialColors.getColor(baseActivity, R.attr.colorSurface, -1))
            statusBarChanged = true
        } else if (!isOpen && statusBarChanged) {
            baseActivity.applyStatusBarColor(update)
            statusBarChanged = false
        }
    }

    /**
     * Returns true once the loader was started; returns false with no WebView, or when offline
     * after showing the no-internet error.
     */
    fun startLoadIfConnected(): Boolean {
        if (webView == null) {
            return false
        }

        val ctx = context
        if (!UtilsCommon.isNetworkAvailable(ctx)) {
            showError(NoInternetException(ctx))
            return false
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout!!.isRefreshing = true
        }

        initLoader()

        return true
    }

    /**
     * LoaderManager reuses an existing loader with this id and redelivers its last result, so
     * calling this again does not start a second load.
     */
    open fun initLoader() {
        LoaderManager.getInstance(this).initLoader(loaderId, null,this)
    }

    /**
     * Without a loader this behaves like refresh; otherwise the current page is reloaded, the
     * spinner shown and the page scrolled to the top.
     */
    override fun onPageReselected() {
        if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
            return
        }

        val loader = LoaderManager.getInstance(this).getLoader<Any>(loaderId)
        if (loader == null) {
            refresh()
        } else if (webView != null && swipeRefreshLayout != null) {
            swipeRefreshLayout!!.isRefreshing = true
            webView!!.reload()
            webView!!.scrollTo(0, 0)
        }
    }

    /**
     * A "tab_url" argument gives a FakeWebTabLoader with that URL and no timeout; otherwise
     * WebTabLoader resolves the URL from the tab id.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Pair<String, Int>?> {
        val extra = arguments
        return if (extra != null && extra.containsKey("tab_url")) {
            FakeWebTabLoader(requireContext(), Pair.create(extra.getString("tab_url"), null))
        } else WebTabLoader(requireContext(), tabId)

    }

    /**
     * Forgets every URL and the subscription snapshot so the next loader result is loaded, and
     * asks for history to be cleared. With clearWebView, about:blank replaces the page, which
     * hideRefreshing and back handling treat as empty.
     */
    fun resetState(clearWebView: Boolean) {
        if (webView == null) {
            return
        }

        webView!!.setBackgroundColor(backgroundColor)
        mMainUrl = null
        mCurrentUrl = null
        mUrlToLoad = null
        mClearHistory = true
        mSubsParams = null

        if (clearWebView) {
            webView!!.loadUrl("about:blank")
            webView!!.setBackgroundColor(backgroundColor)
        }
    }

    fun loginWithPermissions(originalPerms: Array<String>?) {
        // A null or empty array is passed to LoginManager as an empty list.
        val permissions = if (UtilsCommon.isEmptyArray(originalPerms)) null else listOf(*originalPerms!!)
        if (callbackManager == null) {
            callbackManager = CallbackManagerImpl()
            // Cancel and error send a result built from the current access token, since
            // sendPermissionsResult falls back to it when given null.
            LoginManager.getInstance().registerCallback(callbackManager as CallbackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    sendPermissionsResult(this@WebTabFragment, null)
                }

                override fun onError(error: FacebookException) {
                    AnalyticsUtils.reportException(error, context)

                    sendPermissionsResult(this@WebTabFragment, null)
                }

                override fun onSuccess(loginResult: LoginResult) {
                    if (UtilsCommon.isFragmentInvalid(this@WebTabFragment)) {
                        return
                    }

                    sendPermissionsResult(this@WebTabFragment, loginResult.accessToken)
                }
            })
        }

        LoginManager.getInstance().logInWithReadPermissions(this, callbackManager as CallbackManager, permissions.orEmpty())
    }

    /**
     * Serialized to the page as the fields "result", "granted" and "declined"; a null token
     * becomes an empty "result".
     */
    class PermissionsResult(access_token: String?, granted_perms: String?, declined_perms: String?) {

        @SerializedName("result")
        var result: String? = access_token

        @SerializedName("granted")
        var granted: String? = granted_perms

        @SerializedName("declined")
        var declined: String? = declined_perms

        init {
            if (this.result == null) {
                this.result = ""
            }
        }

        companion object {

            @JvmStatic
            fun fromAccessToken(accessToken: AccessToken?): PermissionsResult {
                val access_token: String?
                val grantedPerms: String?
                val declinedPerms: String?

                if (accessToken != null && !accessToken.isExpired && !TextUtils.isEmpty(accessToken.token)) {
                    access_token = accessToken.token

                    val granted = accessToken.permissions
                    val declined = accessToken.declinedPermissions

                    grantedPerms = if (UtilsCommon.isEmptyCollection(granted)) "" else TextUtils.join(",", granted)
                    declinedPerms = if (UtilsCommon.isEmptyCollection(declined)) "" else TextUtils.join(",", declined)
                } else {
                    access_token = null
                    declinedPerms = null
                    grantedPerms = null
                }

                return PermissionsResult(access_token, grantedPerms, declinedPerms)
            }
        }
    }

    companion object {

        @JvmField
        val logTag: String = UtilsCommon.makeTag(WebTabFragment::class.java.simpleName)

        /**
         * The tab id must be positive, otherwise IllegalArgumentException. These arguments take
         * the EXTRA_UID branch of onViewCreated, so the cache key becomes "web_tab_" plus the
         * legacy id.
         */
        @JvmStatic
        fun createArguments(tabId: Int, tabLegacyId: String?): Bundle {
            if (tabId <= 0) {
                throw IllegalArgumentException("tabId")
            }

            val fragmentArgs = Bundle()
            fragmentArgs.putInt(Intent.EXTRA_UID, tabId)
            fragmentArgs.putString("tab_legacy_id", tabLegacyId)
            return fragmentArgs
        }

        @JvmStatic
        fun sendPermissionsResult(fragment: WebTabFragment, token: AccessToken?) {
            if (TextUtils.isEmpty(fragment.mJsCallbackFunc)
                    || UtilsCommon.isFragmentInvalid(fragment)
                    || fragment.webView == null
                    || fragment.jsController == null) {
                return
            }

            val res = PermissionsResult.fromAccessToken(token ?: AccessToken.getCurrentAccessToken())
            fragment.jsController!!.enqueueScript(
                    fragment.mJsCallbackFunc + "(" + Helper.getGson().toJson(res) + ")")
        }
    }

}
