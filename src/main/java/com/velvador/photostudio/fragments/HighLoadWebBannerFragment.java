/*
 * Shows a banner web page in a WebView that the fragment creates itself. onCreateView reads the
 * banner from the arguments and checks that it may be shown, builds the before_shown script, and
 * attaches a BannerWebViewClient. onStart resumes the WebView and starts a PlacementLoader, whose
 * result reaches loadBanner; loadBanner stores placementResult and loads its URL. When that URL
 * finishes loading, the client clears history, runs the script and logs a shown event. onStop
 * blanks and pauses the page, onDestroyView destroys the WebView, and onDestroy starts a
 * background cleanup thread once a placement with a folder was loaded.
 */
package com.velvador.photostudio.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.photostudio.controls.webview.BaseWebViewClient;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.loaders.PlacementLoader;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.config.ShowOnLaunchReason;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.web.WebActionUriParser;
import com.velvador.stickers.utils.UtilsCommon;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.BannerCleanupRunnable;
import unnamed.StringUtils;

public class HighLoadWebBannerFragment extends ToolbarFragment
        implements LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {
    public static final String TAG = UtilsCommon.getTag(HighLoadWebBannerFragment.class.getSimpleName());

    /**
     * Listener for the host, read from the callback field; both methods are skipped while that
     * field is null.
     */
    public interface Callback {
        // The banner can't be shown
        void onError();

        // The page asked for a "retry" action
        void onRetry();
    }

    /**
     * Routes page navigation: callback URIs are handed to actionProcessor and consumed, and any
     * other URL goes to the base client; the fragment is held weakly for getLifecycleOwner.
     */
    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack {
        public final WeakReference<Fragment> fragmentRef;

        /**
         * Built together with the client, which happens in onCreateView, so getContext() is
         * already attached here; the second processor handles only the "retry" action.
         */
        public final WebActionUriParser.ActionProcessor actionProcessor = new WebActionUriParser.MultiActionProcessor(
                new WebActionUriParser.OpenUrlEventProcessor(HighLoadWebBannerFragment.this.getContext(), this),
                new WebActionUriParser.ActionProcessor() {
                    @Override
                    public boolean process(String action, Uri uri) {
                        // Reads the field once, so the null check and the call use the same value;
                        // returning false leaves the action unhandled by this processor.
                        final Callback cb = callback;
                        if (cb != null && "retry".equals(action)) {
                            cb.onRetry();
                            return true;
                        }
                        return false;
                    }
                });

        /**
         * requireContext throws if the fragment is not attached yet.
         */
        public BannerWebViewClient(Fragment fragment) {
            super(fragment.requireContext());

            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onError(Uri uri, String failingUrl, String description, Throwable e) {
            String msg = description + ", uri: " + uri;
            if (e != null) {
                Log.e(HighLoadWebBannerFragment.TAG, msg, e);

                AnalyticsUtils.logMessage(msg);
                AnalyticsUtils.reportException(e, HighLoadWebBannerFragment.this.getContext());
            }
        }

        @Override
        public void onPageError(String url, boolean isAccessError, Integer statusCode, String msgErrorSuffix) {
            String msg = StringUtils.concat(msgErrorSuffix, ", url: ", url);
            Exception error = new HttpException(statusCode, msg, msgErrorSuffix);
            error.printStackTrace();
            AnalyticsUtils.reportException(error, HighLoadWebBannerFragment.this.getContext());
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            return fragmentRef.get();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            StringUtils.logWithTag("onPageFinished: ", url, HighLoadWebBannerFragment.TAG);

            if (view == null) {
                return;
            }

            // Only the placement URL stored by loadBanner counts as the banner, so the about:blank
            // loaded in onStop never runs the script or logs an event.
            if (url == null || placementResult == null || !url.equals(placementResult.url)) {
                // Ignore other pages such as about:blank
                return;
            }

            // Drops earlier entries, such as about:blank from a previous stop, from the back
            // history.
            if (webView != null) {
                webView.clearHistory();
            }

            // A script failure is reported but does not stop the shown event below.
            try {
                Log.w(HighLoadWebBannerFragment.TAG, "Execute JS: " + beforeShownScript);
                Utils.evaluateJavascript(view, beforeShownScript, null);
            } catch (Throwable e) {
                AnalyticsUtils.reportException(e, HighLoadWebBannerFragment.this.getContext());
                e.printStackTrace();
            }

            // Runs on every finished load of the placement URL, so the page reloading after each
            // onStart logs a new shown event.
            AnalyticsEvent.bannerShown(view.getContext(), placementResult == null ? null : placementResult.folder,
                    banner.getPlacement(), null, showOnLaunchReason);
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                Uri uri = request.getUrl();
                if (!UtilsCommon.isEmpty(uri)) {
                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.dispatchUri(uri, actionProcessor);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            if (WebActionUriParser.isCallbackString(urlStr)) {
                WebActionUriParser.dispatchString(urlStr, actionProcessor);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, urlStr);
            }
        }
    }

    /**
     * Read from the arguments in onCreateView; loadBanner fails while it is null.
     */
    public Banner banner;
    public ShowOnLaunchReason showOnLaunchReason;
    public WebView webView;
    /**
     * Set by loadBanner before the URL loads; onPageFinished matches against it and onDestroy
     * checks its folder.
     */
    public PlacementLoader.PlacementResult placementResult;
    public String beforeShownScript;
    public Callback callback;
    /**
     * Created only when null, so the same client serves each WebView built by a later
     * onCreateView.
     */
    public BannerWebViewClient webViewClient = null;

    /**
     * Single failure path that loadBanner, onCreateView and their exception handlers share.
     */
    public final void onLoadFailed() {
        Callback cb = callback;
        if (cb != null) {
            cb.onError();
        }
    }

    /**
     * A result arriving after the fragment is gone is ignored without calling onError; a missing
     * WebView, banner, result or URL counts as a failure.
     */
    public void loadBanner(PlacementLoader.PlacementResult result) {
        if (UtilsCommon.isFragmentGone(this)) {
            return;
        }

        if (webView == null || banner == null || result == null || TextUtils.isEmpty(result.url)) {
            onLoadFailed();
            return;
        }

        try {
            // Stored before loadUrl so onPageFinished can recognize the URL even if loading
            // finishes quickly.
            placementResult = result;

            webView.loadUrl(result.url);
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.reportException(t, getContext());
            onLoadFailed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getContext();
        Bundle arguments = getArguments();

        boolean allow = false;

        if (arguments != null) {
            banner = arguments.getParcelable(Banner.EXTRA);
            if (banner != null && Banner.checkAllowShowInProApp(banner)) {
                allow = true;

                // Only read for an allowed banner; it stays null otherwise and is passed as is to
                // the shown event.
                showOnLaunchReason = arguments.getParcelable("show_on_launch");
            }
        }

        if (!allow) {
            onLoadFailed();
            return new Space(context);
        }

        // The placement is passed as a JS string. For example, placement highload gives
        // before_shown("highload");.
        beforeShownScript = String.format(Locale.US, "before_shown(%s);", JSONObject.quote(banner.getPlacement()));

        try {
            webView = new WebView(context);

            if (webViewClient == null) {
                webViewClient = new BannerWebViewClient(this);
            }

            webView.setWebViewClient(webViewClient);
            Utils.configureWebSettings(webView.getSettings());

        } catch (Throwable e) {
            AnalyticsUtils.reportException(e, context);
            e.printStackTrace(); // could be by WebView itself
            onLoadFailed();
            return new Space(context);
        }

        return webView;
    }

    @Override
    public void onDestroyView() {
        // Destroyed and nulled so onStart and onStop skip it and a late loader result fails in
        // loadBanner.
        if (webView != null) {
            try {
                webView.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.reportException(t, getContext());
            }
            webView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleanup runs on its own thread, and only when a placement with a non-empty folder was
        // loaded.
        if (banner != null && placementResult != null && !TextUtils.isEmpty(placementResult.folder)) {
            Context applicationContext = getContext().getApplicationContext();

            Thread thread = new Thread(new BannerCleanupRunnable(this, applicationContext), "VM-HighLoadWebB");
            thread.start();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(e, getContext());
            }

            LoaderManager.getInstance(this).initLoader(1546734632, null, this);
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            try {
                webView.loadUrl("about:blank");
                webView.onPause();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.reportException(t, getContext());
            }
        }

        super.onStop();
    }

    @NonNull
    @Override
    public Loader<PlacementLoader.PlacementResult> onCreateLoader(int id, @Nullable Bundle args) {
        // Loads the placement for the banner read in onCreateView.
        return new PlacementLoader(getContext(), banner);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<PlacementLoader.PlacementResult> loader,
                               PlacementLoader.PlacementResult result) {
        // Every result, including one delivered again after a restart, goes through loadBanner.
        loadBanner(result);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<PlacementLoader.PlacementResult> loader) {
    }
}
