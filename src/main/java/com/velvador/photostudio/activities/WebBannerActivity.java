/*
 * Shows a server-chosen web banner for a placement and turns actions taken on the page into native
 * app behaviour. onCreate reads the Banner from the intent, builds the WebView with a
 * BannerWebViewClient and queues a before_shown script; onStart resumes the WebView and starts a
 * PlacementLoader, whose result reaches onPlacementLoaded, which loads the banner's HTML or URL or
 * else shows an error screen or finishes. When the page reported finished matches the loaded
 * placement URL, the client marks itself ready, hands the WebView to the price setter and logs the
 * banner as shown. Callback URIs from the page go through a chain of action processors (close,
 * purchase, analytics, neuro portrait, common params). The static flags showOnLaunchPending and
 * neuroTutorialShown are shared across all instances.
 */
package com.velvador.photostudio.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.activities.portrait.WebBannerActivityPortrait;
import com.velvador.photostudio.controls.webview.BaseWebViewClient;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.loaders.PlacementLoader;
import com.velvador.photostudio.loaders.PlacementLoader.PlacementResult;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.SubscriptionState;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.config.ShowOnLaunchReason;
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.web.JsController;
import com.velvador.photostudio.utils.web.JsPriceSetter;
import com.velvador.photostudio.utils.web.WebActionUriParser;
import com.velvador.photostudio.utils.web.WebViewController;
import com.velvador.photostudio.utils.web.processors.GetCommonParamsProcessor;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import unnamed.WebBannerCloseClickListener;

/**
 * Suppresses the lint warning about enabling JavaScript, which the banner relies on for its
 * before_shown script and the price setter.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebBannerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<PlacementResult> {

    //region Fields

    public static final String logTag = UtilsCommon.getTag(WebBannerActivity.class.getSimpleName());
    /**
     * A fixed id means initLoader on each onStart reuses the existing PlacementLoader, and can
     * redeliver its result, rather than creating a new one.
     */
    private static final int LOADER_ID_PLACEMENT = 1513137171;

    /**
     * Process-wide: set in onCreate for the on_launch placement, and cleared in finish and by the
     * page's close action.
     */
    public static boolean showOnLaunchPending;
    /**
     * Set to true once, when an ai-drawing guide is created fresh; nothing in this class resets
     * it.
     */
    public static boolean neuroTutorialShown;

    /**
     * True only for the ai-drawing__guide placement; it turns on tutorial analytics in finish and
     * the photo chooser launch in fallbackAndFinish.
     */
    public boolean isAiDrawingGuide;

    public Banner banner;
    /**
     * Assigned only in onPlacementLoaded after the result passes validation, so placement id
     * lookups return null until then.
     */
    public PlacementResult placementResult;
    /**
     * Extra query parameters passed to PlacementLoader; null when the intent came from
     * createIntentWithoutParams.
     */
    public HashMap<String, String> queryParams;
    public ShowOnLaunchReason showOnLaunchReason;
    @Nullable
    public View errorContainer;
    @Nullable
    public WebView webView;
    @Nullable
    public JsPriceSetter priceSetter;
    /**
     * Set when the page launches the photo chooser, and reported as 1 or 0 in finish.
     */
    public boolean tutorialCompleted;
    /**
     * Decides whether a failed load shows the error screen (true) or finishes silently (false).
     */
    public boolean showDueToUserAction;
    public BannerWebViewClient bannerClient = null;

    //endregion Fields

    public static Intent createIntentWithoutParams(final Context context, final Banner banner, final boolean showDueToUserAction) {
        // Same as createIntent with null query parameters.
        return createIntent(context, banner, null, showDueToUserAction);
    }

    public static void startOnLaunchForResult(final Activity activity, final int requestCode, final ShowOnLaunchReason reason) {
        final Intent intent = createIntentWithoutParams(activity, new Banner("on_launch", activity), false);
        // The Parcelable cast selects that putExtra overload, so onCreate can read the reason back
        // with getParcelable.
        intent.putExtra("show_on_launch", (Parcelable) reason);
        activity.startActivityForResult(intent, requestCode);
        // Records the showing as soon as the activity is started; onPause and onDestroy record it
        // again.
        Settings.setOnLaunchWebProBannerShowed(activity);
    }

    public static void showProTutorialBanner(final Activity activity) {
        // Runs only when SubscriptionState reports a non-empty SKU and the tutorial banner has not
        // yet been recorded as shown.
        if (!TextUtils.isEmpty(SubscriptionState.getSku(activity)) && !Settings.isProTutorialBannerShowed(activity)) {
            final Intent intent = createIntentWithoutParams(activity, new Banner("pro_tutorial", activity), false);
            // CLEAR_TOP reuses an instance already in the task and finishes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            Settings.setProTutorialBannerShowed(activity);
        }
    }

    //region BaseActivity Members

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing banner, or one that checkAllowShowInProApp rejects, falls through to
                // fallbackAndFinish at the end of onCreate.
                banner = extras.getParcelable(Banner.EXTRA);

                if (banner != null && Banner.checkAllowShowInProApp(banner)) {
                    // Unchecked cast; the value is null when no query parameters were put in the
                    // intent.
                    queryParams = (HashMap<String, String>) intent.getSerializableExtra("query_params");
                    showDueToUserAction = intent.getBooleanExtra("show_due_to_user_action", false);

                    if ("on_launch".equals(banner.getPlacement())) {
                        // Set again on every creation, including recreation after a configuration
                        // change.
                        showOnLaunchPending = true;
                    }
                    isAiDrawingGuide = "ai-drawing__guide".equals(banner.getPlacement());
                    // The savedInstanceState check keeps a recreated activity from sending the
                    // tutorial-shown event a second time.
                    if (savedInstanceState == null && isAiDrawingGuide) {
                        neuroTutorialShown = true;
                        AnalyticsWrapper.getAnalyticManager(this).sendEvent("neuro_portraits_tutorial_shown", EventParams.builder().getParams(), false);
                    }

                    // Null unless the activity was started through startOnLaunchForResult; it is
                    // passed on to the banner-shown analytics event.
                    showOnLaunchReason = extras.getParcelable("show_on_launch");

                    // Any throwable from inflating the layout or setting up the WebView is
                    // reported, and the activity finishes instead of crashing.
                    try {
                        setContentView(R.layout.activity_web_banner);

                        webView = findViewById(R.id.web_view);

                        if (bannerClient == null) {
                            bannerClient = new BannerWebViewClient(this, webView);
                        }
                        // JSONObject.quote turns the placement into a JavaScript string literal,
                        // so placement on_launch gives before_shown("on_launch");. The script is
                        // queued before any page is loaded.
                        bannerClient.jsController.enqueueScript(String.format(Locale.US, "before_shown(%s);", JSONObject.quote(banner.getPlacement())));
                        webView.setWebViewClient(bannerClient);
                        Utils.configureWebSettings(webView.getSettings());
                    } catch (Throwable t) {
                        AnalyticsUtils.reportException(t, this);
                        t.printStackTrace();
                        fallbackAndFinish();
                        return;
                    }

                    // Returns false while finishing, true when Settings marks back as ignored for
                    // this placement, and otherwise logs a close event (banner id null before
                    // loading) and returns false; BaseActivity decides what those results mean.
                    backPressedListener = new OnBackPressedListener() {
                        @Override
                        public boolean handleBackPressed(final boolean finished) {
                            if (UtilsCommon.isFinishingOrDestroyed(WebBannerActivity.this)) {
                                return false;
                            }
                            if (Settings.isIgnoreBackWebBanner(WebBannerActivity.this, banner.getPlacement())) {
                                return true;
                            }
                            final String placementId = placementResult == null ? null : placementResult.bannerId;
                            AnalyticsEvent.logWvClose(WebBannerActivity.this, placementId, banner.getPlacement());
                            return false;
                        }
                    };

                    priceSetter = new JsPriceSetter(this, logTag);

                    // Skips the fallbackAndFinish below, which only runs when the intent, its
                    // extras or an allowed banner is missing.
                    return;
                }
            }
        }

        fallbackAndFinish();
    }

    @Override
    public void onDestroy() {
        if (banner != null) {
            if ("on_launch".equals(banner.getPlacement())) {
                Settings.setOnLaunchWebProBannerShowed(this);
            }
            // The download is unreserved only if a placement with a banner id was actually loaded.
            if (placementResult != null && !TextUtils.isEmpty(placementResult.bannerId)) {
                // The application context and placement are copied into locals, so the background
                // thread does not read activity fields.
                final Context appContext = getApplicationContext();
                final String placement = banner.getPlacement();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    @WorkerThread
                    public void run() {
                        Banner.unreserveDownload(appContext, placement);
                    }
                }, "VM-WebBannerAct");
                thread.start();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (banner != null && "on_launch".equals(banner.getPlacement())) {
            Settings.setOnLaunchWebProBannerShowed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // webView is null when onCreate fell back, so nothing is resumed or loaded.
        if (webView != null) {
            try {
                webView.onResume();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.reportException(t, this);
            }

            // Called on every start. After onStop has blanked the page, a redelivered result
            // reloads the placement, because the WebView's URL no longer matches.
            initLoader();
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            try {
                // Loading about:blank stops the banner page from running while the activity is not
                // visible.
                webView.loadUrl("about:blank");
                webView.onPause();
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.reportException(t, this);
            }
        }

        super.onStop();
    }

    @Override
    public void finish() {
        if (banner != null && isAiDrawingGuide) {
            // Result is "1" if the page launched the photo chooser before closing, otherwise "0".
            AnalyticsWrapper.getAnalyticManager(this).sendEvent("neuro_portraits_tutorial_closed", EventParams.builder()
                    .putObject("result", Integer.toString(tutorialCompleted ? 1 : 0)).getParams());
        }
        if (banner != null && "on_launch".equals(banner.getPlacement())) {
            showOnLaunchPending = false;
        }

        super.finish();
    }

    //endregion BaseActivity Members

    //region LoaderCallbacks Members

    @Override
    public Loader<PlacementResult> onCreateLoader(int id, Bundle args) {
        // The id is ignored because this activity uses only one loader, LOADER_ID_PLACEMENT.
        return new PlacementLoader(this, banner, queryParams);
    }

    @Override
    public void onLoadFinished(Loader<PlacementResult> loader, PlacementResult data) {
        onPlacementLoaded(data);
    }

    /**
     * Nothing is released here; placementResult keeps the last delivered value.
     */
    @Override
    public void onLoaderReset(Loader<PlacementResult> loader) {

    }

    //endregion LoaderCallbacks Members

    //region Methods

    public static Intent createIntent(Context context, Banner banner, HashMap<String, String> queryParams, boolean showDueToUserAction) {
        // Chooses the portrait-locked subclass when Utils.shouldHoldPortrait says so. The extra
        // keys below must match the ones onCreate reads.
        Class<? extends Activity> activityClass = Utils.shouldHoldPortrait(context)
                ? WebBannerActivityPortrait.class
                : WebBannerActivity.class;
        final Intent intent = new Intent(context, activityClass);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Banner.EXTRA, banner);
        bundle.putSerializable("query_params", queryParams);
        bundle.putBoolean("show_due_to_user_action", showDueToUserAction);
        intent.putExtras(bundle);
        return intent;
    }

    //endregion Methods

    public void initLoader() {
        LoaderManager.getInstance(this).initLoader(LOADER_ID_PLACEMENT, null, this);
    }

    public void onPlacementLoaded(PlacementResult result) {
        // Results can arrive after finish has started, and these are dropped.
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return;
        }

        // Treated as a failure: no WebView, no banner, no result, or a result with an empty URL.
        if ((webView == null) || (banner == null) || (result == null) || TextUtils.isEmpty(result.url)) {
            if (result != null) {
                // The loader's error is logged only when a result object exists.
                Log.e(logTag, "Placement banner loading error: " + result.error);
            }
            if (showDueToUserAction) {
                // show an error screen with retry and close buttons instead of closing silently
                if (errorContainer == null) {
                    // The stub is inflated only once; later failures find errorContainer set and
                    // just make it visible again.
                    ViewStub stub = findViewById(R.id.error_container_stub);
                    if (stub != null) {
                        stub.inflate();
                    } else {
                        return;
                    }
                    errorContainer = findViewById(R.id.error_container);
                    if (errorContainer == null) {
                        return;
                    }
                    errorContainer.findViewById(R.id.web_error_retry)
                            .setOnClickListener(new WebBannerCloseClickListener(this));
                    // The close button takes the same exit path as a silent failure.
                    errorContainer.findViewById(R.id.web_error_close).setOnClickListener(v -> fallbackAndFinish());
                }
                errorContainer.setVisibility(View.VISIBLE);
            } else {
                fallbackAndFinish();
            }
            return;
        }

        try {
            // Stored before loading, so onPageFinished can compare the finished URL with
            // result.url.
            this.placementResult = result;
            if (!TextUtils.isEmpty(result.html)) {
                // Inline HTML uses the placement URL as its base, so relative links resolve
                // against it and onPageFinished reports that URL.
                webView.loadDataWithBaseURL(result.url, result.html, result.mimeType, result.encoding, null);
            } else {
                // Skips a reload when the WebView already shows this URL, for example when a
                // result is redelivered while the page is still loaded.
                if (!result.url.equals((webView.getUrl())))
                    webView.loadUrl(result.url);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.reportException(t, this);
            fallbackAndFinish();
        }
    }

    /**
     * For the ai-drawing guide, the photo chooser opens anyway so the user can go on without the
     * tutorial. isStateSaved stops that launch once the activity state has been saved.
     */
    public final void fallbackAndFinish() {
        if (banner != null && isAiDrawingGuide) {
            if (!isStateSaved()) {
                markLaunched();
                NeuroPortraitHelper.builtPhotoChooserIntent(this, false);
            }
        }
        finish();
    }

    /**
     * Reads the live field, so it returns null before a placement has loaded.
     */
    public static String getPlacementId(final WebBannerActivity activity) {
        PlacementResult placementResult = activity.placementResult;
        return placementResult == null ? null : placementResult.bannerId;
    }

    //region BannerWebViewClient Subclass

    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack, WebViewController {

        /**
         * A weak reference, so the client does not keep the activity alive; getLifecycleOwner can
         * therefore return null.
         */
        public final WeakReference<FragmentActivity> activityRef;
        public final JsController jsController;
        public final WebActionUriParser.ActionProcessor actionProcessor;
        /**
         * True after the placement URL finishes loading, and false again once navigation to
         * another URL goes ahead; isReady reports it.
         */
        public boolean pageLoaded;

        public BannerWebViewClient(final FragmentActivity activity, final WebView webView) {
            super(activity);
            activityRef = new WeakReference<>(activity);

            this.jsController = new JsController(activity, logTag, this, webView);

            // Callback URIs are passed to these processors in the order listed.
            this.actionProcessor = new WebActionUriParser.MultiActionProcessor(
                    new WebActionUriParser.OpenUrlEventProcessor(activity, this),
                    new WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor((placementResult == null ? null : placementResult.bannerId), banner.getPlacement()) {
                        @Override
                        public BaseActivity getBaseActivity() {
                            // Returning null once the activity is finishing keeps purchase flows
                            // from using it.
                            if (UtilsCommon.isFinishingOrDestroyed(WebBannerActivity.this)) {
                                return null;
                            }
                            return WebBannerActivity.this;
                        }

                        @Override
                        public String getProductId() {
                            return getPlacementId(WebBannerActivity.this);
                        }

                        @Override
                        public boolean restore(final String callBackJs) {
                            AnalyticsEvent.logWvBannerButtonTapped(getApplicationContext(), "restore", getProductId(), banner.getPlacement(), null);
                            return super.restore(callBackJs);
                        }

                        @Override
                        public boolean buyPro() {
                            return super.buyPro();
                        }

                        @Override
                        public boolean purchaseInApp(final String callBackJs) {
                            // The callback script itself is logged as the button name.
                            AnalyticsEvent.logWvBannerButtonTapped(getApplicationContext(), callBackJs, getProductId(), banner.getPlacement(), null);
                            return super.purchaseInApp(callBackJs);
                        }

                        @Override
                        public boolean purchaseSubscription(final String productId) {
                            // Logged as "ultimate_pro" whatever productId the page asks for.
                            AnalyticsEvent.logWvBannerButtonTapped(getApplicationContext(), "ultimate_pro", getProductId(), banner.getPlacement(), null);
                            return super.purchaseSubscription(productId);
                        }
                    },
                    new WebActionUriParser.ActionProcessor() {

                        @Override
                        public boolean process(final String actionFullName, @Nullable final Uri data) {
                            switch (actionFullName) {
                                case "close": {
                                    // A close that arrives while finishing is reported as not
                                    // handled.
                                    if (UtilsCommon.isFinishingOrDestroyed(WebBannerActivity.this)) {
                                        return false;
                                    }
                                    AnalyticsEvent.logWvClose(getApplicationContext(), getPlacementId(WebBannerActivity.this), banner.getPlacement());
                                    finish();
                                    // A closed banner leaves no on-launch banner pending.
                                    showOnLaunchPending = false;
                                    if ("ai-drawing__try-another".equals(banner.getPlacement())) {
                                        final Intent intent = MainActivity.createMainIntent(WebBannerActivity.this);
                                        // setFlags replaces any flags set by createMainIntent.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                    return true;
                                }
                                case "share-to-photolab": {
                                    if (!UtilsCommon.isFinishingOrDestroyed(WebBannerActivity.this)) {
                                        // Reports RESULT_OK to a caller that used
                                        // startActivityForResult.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                        return true;
                                    }
                                    return false;
                                }
                            }
                            // Any other action name is left to the other processors.
                            return false;
                        }
                    },
                    new WebActionUriParser.NativeAnalyticsEventProcessor(activity, banner.getPlacement()),
                    new WebActionUriParser.NeuroPortraitActionProcessor(activity, banner.getPlacement()) {
                        @Override
                        public boolean isLaunching() {
                            // Once the state is saved, the processor is told a launch is already
                            // underway.
                            return isStateSaved();
                        }

                        @Override
                        public void prepareLaunch() {
                            markLaunched();
                        }

                        @Override
                        public void launchPhotoChooser() {
                            // Set before finish, so finish reports result "1".
                            tutorialCompleted = true;
                            super.launchPhotoChooser();
                            finish();
                        }
                    },
                    new GetCommonParamsProcessor(activity, this, jsController));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(logTag, "onPageFinished: " + url);

            if (view == null) {
                return;
            }

            // Only the placement URL counts as the banner being loaded; other URLs, such as
            // about:blank, leave pageLoaded as it is.
            if (url != null
                    && placementResult != null
                    && url.equals(placementResult.url)) {
                pageLoaded = true;

                if (webView != null) {
                    // Drops earlier entries, such as a prior about:blank, from the WebView's back
                    // history.
                    webView.clearHistory();
                }

                // Called here only after pageLoaded is set, so the controller now sees isReady()
                // as true.
                jsController.enqueueScript(null);

                if (priceSetter != null) {
                    priceSetter.webView = webView;
                    priceSetter.executeJs();
                }

                // Logged each time the placement page finishes, including reloads after a restart.
                AnalyticsEvent.logWvBannerShown(view.getContext(), getPlacementId(WebBannerActivity.this), banner.getPlacement(), null, showOnLaunchReason);
            }
        }

        @Override
        @TargetApi(21)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                Uri uri = request.getUrl();
                if (!UtilsCommon.isEmptyUri(uri)) {
                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.dispatchUri(uri, actionProcessor);
                        return true;
                    }
                    if (super.shouldOverrideUrlLoading(view, request)) {
                        return true;
                    }
                    pageLoaded = false;
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.dispatchString(url, actionProcessor);
                return true;
            }
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            pageLoaded = false;
            return false;
        }

        @Override
        public void onError(Uri uri, String method, String errorMessage, @Nullable Throwable error) {
            // The URI is appended for context, but the message is logged and reported only when a
            // throwable is present.
            errorMessage = errorMessage + ", uri: " + uri;
            if (error != null) {
                Log.e(logTag, errorMessage, error);
                AnalyticsUtils.logMessage(errorMessage);
                AnalyticsUtils.reportException(error, WebBannerActivity.this);
            }
        }

        @Override
        public void onPageError(String url, boolean isMainFrameError, Integer errorCode, String errorDescription) {
            // Every page error, in the main frame or not, is wrapped in an HttpException and
            // reported.
            final String errorMsg = errorDescription + ", url: " + url;

            final IOException error = new HttpException(errorCode, errorMsg, errorDescription);
            error.printStackTrace();
            AnalyticsUtils.reportException(error, WebBannerActivity.this);
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            return activityRef.get();
        }

        @Override
        public boolean isReady() {
            // Both a WebView and a finished placement page are required.
            return webView != null && pageLoaded;
        }
    }

    //endregion BannerWebViewClient Subclass
}
