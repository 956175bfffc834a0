/*
 * Shows a fixed-size dialog that cannot be cancelled by the user, whose WebView loads a banner URL
 * fetched in the background by a PlacementLoader built from the Banner in the fragment arguments.
 * onCreateDialog sizes the layout to a fraction of the screen, installs the web client and then
 * starts the loader. onLoadFinished either loads the returned URL or dismisses the dialog. The
 * nested DialogWebViewClient sends callback URIs to an action processor and reports page errors
 * back through WebViewClientCallbackListener, which dismisses the fragment or calls
 * onBannerAction.
 */
package com.velvador.photostudio.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.google.android.material.R
import com.velvador.photostudio.controls.webview.BaseWebViewClient
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.loaders.PlacementLoader
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.stickers.models.Size
import com.velvador.stickers.models.SizeF
import com.velvador.stickers.utils.UtilsCommon

import java.io.IOException
import java.lang.ref.WeakReference

import unnamed.DialogActionProcessor

abstract class WebBannerDialogFragment : BaseDialogFragment(), DialogInterface.OnCancelListener, LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {

    /**
     * Set in onCreateDialog and read by onLoadFinished; if it is still null when the loader
     * finishes, the dialog is dismissed instead of loading anything.
     */
    var webView: WebView? = null
    /**
     * A client assigned before onCreateDialog runs is kept; otherwise a DialogWebViewClient is
     * created once and reused.
     */
    var webViewClient: WebViewClient? = null
    /**
     * Called after the base class has handled the dismissal.
     */
    var onDismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Fractions of screen width and height; with 0.9 on a 1080x1920 screen the banner gets
     * 972x1728.
     */
    open val sizeFactor: SizeF
        get() = SizeF(0.9f, 0.9f)

    open fun onBannerAction() {
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val context = requireContext()
        @SuppressLint("RestrictedApi") val builder = AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
        return try {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(com.velvador.photostudiopro.R.layout.web_banner_dialog, null, false)
            val resolution = UtilsCommon.getScreenSize(getContext())
            val factor = sizeFactor
            // toInt truncates, so 1080 * 0.9 = 972.0 becomes 972 and any fractional pixels are
            // dropped.
            val size = Size((resolution.x * factor.width).toInt(), (resolution.y * factor.height).toInt())
            view.minimumWidth = size.width
            view.minimumHeight = size.height
            val w = view.findViewById<WebView>(com.velvador.photostudiopro.R.id.web_view)
            webView = w
            // The size is written only if the WebView has layout params; the minimum sizes set
            // above apply either way.
            val params = webView!!.layoutParams
            if (params != null) {
                params.width = size.width
                params.height = size.height
            }
            if (webViewClient == null) {
                webViewClient = DialogWebViewClient(this, object : WebViewClientCallbackListener {
                    override fun onDismissRequested() {
                        // The web client can call back after the fragment is gone, so dismissal is
                        // skipped in that case.
                        if (UtilsCommon.isDead(this@WebBannerDialogFragment)) {
                            return
                        }
                        dismissAllowingStateLoss()
                    }

                    override fun onActionRequested() {
                        onBannerAction()
                    }
                })
            }
            webView!!.webViewClient = webViewClient!!
            val settings = webView!!.settings
            Utils.configureWebSettings(settings)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Together with setCanceledOnTouchOutside(false), neither the back key nor an outside
            // touch cancels the dialog, and back presses go to the analytics key listener.
            isCancelable = false
            val d = builder.setOnKeyListener(BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                    .setView(view)
                    .create()
            d.setCanceledOnTouchOutside(false)
            // Started only after the WebView and its client are in place, so a result finds them
            // ready. The fixed id makes initLoader reuse an existing loader, and its result, when
            // the dialog is recreated.
            LoaderManager.getInstance(this).initLoader(62867465, null, this)
            d
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.reportException(t, context)
            dismissAllowingStateLoss()
            builder.create()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    override fun onLoadFinished(loader: Loader<PlacementLoader.PlacementResult>, data: PlacementLoader.PlacementResult?) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        // An empty or missing URL closes the dialog rather than showing a blank page.
        if (webView == null || data == null || TextUtils.isEmpty(data.url)) {
            dismissAllowingStateLoss()
        } else {
            try {
                webView!!.loadUrl(data.url!!)
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.reportException(t, context)
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<PlacementLoader.PlacementResult>) {
        // no-op
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<PlacementLoader.PlacementResult> {
        val context = requireContext()
        // The Banner argument is mandatory; without it the !! throws.
        val banner = requireArguments().getParcelable<Banner>(Banner.EXTRA)
        return PlacementLoader(context, banner!!)
    }

    interface WebViewClientCallbackListener {
        fun onDismissRequested()

        fun onActionRequested()
    }

    /**
     * Keeps the fragment only through a WeakReference, so the client does not hold it in memory;
     * the lifecycle owner becomes null once it is collected.
     */
    class DialogWebViewClient(fragment: Fragment, val callbackListener: WebViewClientCallbackListener) : BaseWebViewClient(fragment.requireContext()), WebActionUriParser.ActionCallBack {
        override fun getLifecycleOwner(): LifecycleOwner? = fragmentRef.get()
        val fragmentRef: WeakReference<Fragment?>
        val actionProcessor: WebActionUriParser.MultiActionProcessor

        init {
            fragmentRef = WeakReference(fragment)
            // Callback URIs go to both an open-URL processor and a DialogActionProcessor, each
            // given this client as its ActionCallBack.
            actionProcessor = WebActionUriParser.MultiActionProcessor(WebActionUriParser.OpenUrlEventProcessor(appContext, this), DialogActionProcessor(this))
        }

        /**
         * Logs and reports only when a throwable is attached; an error message with no exception
         * is ignored.
         */
        override fun onError(uri: Uri, extra: String?, errorMsg: String, e: Throwable?) {
            val s = "$errorMsg, uri: $uri"
            if (e != null) {
                Log.e(TAG, s, e)
                AnalyticsUtils.logMessage(s)
                AnalyticsUtils.reportException(e, appContext)
            }
        }

        /**
         * Every page error is reported, but only a main-frame failure closes the dialog; failed
         * sub-resources leave it open.
         */
        override fun onPageError(url: String?, isMainFrame: Boolean, statusCode: Int?, message: String?) {
            val s = "$message, url: $url"
            val e: IOException = HttpException(statusCode, s, message)
            e.printStackTrace()
            AnalyticsUtils.reportException(e, appContext)
            if (isMainFrame) {
                callbackListener.onDismissRequested()
            }
        }

        // only for API 21+
        @TargetApi(21)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request or empty URI returns false, so the WebView handles the load itself.
            return if (request == null || UtilsCommon.isEmptyUri(request.url)) {
                false
            } else if (WebActionUriParser.isCallbackUri(request.url)) {
                WebActionUriParser.dispatchUri(request.url, actionProcessor)
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        /**
         * String overload for the older callback path; it does the same dispatch but has no
         * empty-URL check.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.dispatchString(url, actionProcessor)
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    companion object {
        val TAG = KtUtils.getTag2(WebBannerDialogFragment::class)
    }
}
