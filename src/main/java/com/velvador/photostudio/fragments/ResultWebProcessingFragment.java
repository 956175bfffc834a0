/*
 * Shows a dialog that runs one step of a processing job inside a WebView and reports the page's
 * result back through Callback. show() puts the state data and template into the arguments.
 * onCreateView picks the current step and its processing URL, onViewCreated wires the WebView,
 * JsController and ProcessingWebViewClient, and loadResultUrl builds the page URL from the step's
 * input images. The page answers by navigating to callback URIs, which the client dispatches to a
 * chain of action processors. On success, proceed_to_result writes the result, web data and masks
 * into the shared ProcessorStateData and then dismisses.
 */
package com.velvador.photostudio.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.google.gson.Gson;
import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.controls.webview.BaseWebViewClient;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.exceptions.NoInternetException;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.services.processing.ProcessorStep;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.web.FixVideoPosterWebChromeClient;
import com.velvador.photostudio.utils.web.JsController;
import com.velvador.photostudio.utils.web.JsPriceSetter;
import com.velvador.photostudio.utils.web.WebActionUriParser;
import com.velvador.photostudio.utils.web.WebViewController;
import com.velvador.photostudio.utils.web.processors.GetAppVersionCodeProcessor;
import com.velvador.photostudio.utils.web.processors.GetCommonParamsProcessor;
import com.velvador.photostudio.utils.web.processors.NativeInstalledAppsProcessor;
import com.velvador.photostudio.utils.web.processors.NativePhotoSelectProcessor;
import com.velvador.photostudio.utils.web.processors.OpenBannerProcessor;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import unnamed.BackClickListener;
import unnamed.RestoreConnectionListener;
import unnamed.StringUtils;

public class ResultWebProcessingFragment
        extends BaseDialogFragment
        implements KeyboardVisibilityEventListener, WebViewController {

    /**
     * Serves both as the fragment-manager tag used by find and show and as the log tag.
     */
    public static final String TAG = UtilsCommon.toTag(ResultWebProcessingFragment.class.getSimpleName());

    /**
     * Accepts only a plain or dotted identifier such as app.onAd or $cb. A value with parentheses,
     * quotes, spaces or semicolons fails matches(), and sendResult then enqueues nothing.
     */
    private static final Pattern JS_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * onViewCreated creates this only while the field is still null. Its pageLoaded flag feeds
     * isReady.
     */
    public ProcessingWebViewClient webViewClient;
    public JsController jsController;
    public JsPriceSetter priceSetter;

    /**
     * Kept across recreation through the instance state. editMaskProcessor.runCallback writes it,
     * and its value at onCreate is handed to that processor.
     */
    @State
    public String mPendingUpdateMaskCallbackJs;

    public WebView webView;
    public View webViewCard;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Built in onCreate, before any view exists, so that ProcessingWebViewClient can put it into
     * its processor chain.
     */
    public WebActionUriParser.EditMaskEventProcessor editMaskProcessor;

    /**
     * Copied from stateData.progress; it indexes both processorSteps and, for a CompositionModel,
     * its templateModels.
     */
    public int stepIndex;
    public ProcessorStateData stateData;
    public ProcessorStep currentStep;

    /**
     * template is the argument template, whose legacyId goes to the purchase processor.
     * currentTemplate is the one for this step, the source of processingUrl.
     */
    public TemplateModel template, currentTemplate;
    /**
     * loadedUrl is the fully built URL that reload loads again. pendingJsCall holds the last
     * showNativeAds answer so hideNativeAds can remove it from the queue.
     */
    public String processingUrl, loadedUrl, pendingJsCall;

    /**
     * Resolved from mainBgColor in onViewCreated and painted on the WebView around every load.
     */
    public int backgroundColor;
    /**
     * Set when showLoadError swaps in about:blank. It is cleared only when a page other than
     * about:blank finishes.
     */
    public boolean loadFailed;
    public Callback callback;
    /**
     * True only while this fragment has replaced the status bar color for an open keyboard, so
     * closing the keyboard restores only a color it changed itself.
     */
    public boolean statusBarColorChanged;

    public Unregistrar keyboardUnregistrar;

    // region creation

    public interface Callback {

        /**
         * Receives stateData after the current step's resultUri, web_data and masks have been
         * written into it. The dialog dismisses itself right after this call.
         */
        void onResult(Fragment fragment, ProcessorStateData stateData);

        /**
         * Invoked through notifyFailed: on a bad setup in onCreateView, on an Error status from
         * the page, or when reload has no URL to load.
         */
        void onFailure();

        /**
         * Called from onCancel, before the base class handles the cancel.
         */
        void onCancel3();
    }

    @Nullable
    public static ResultWebProcessingFragment find(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        return fragment instanceof ResultWebProcessingFragment ? (ResultWebProcessingFragment) fragment : null;
    }

    /**
     * The callback is a plain field that is not saved, so after recreation the activity attaches
     * it again. Does nothing when no fragment with this tag exists.
     */
    public static void attachCallback(FragmentActivity activity, Callback callback) {
        ResultWebProcessingFragment fragment = find(activity);
        if (fragment != null) {
            fragment.callback = callback;
        }
    }

    @Nullable
    public static String getWebData(@Nullable Bundle bundle) {
        return bundle != null ? bundle.getString("web_data") : null;
    }

    /**
     * Writes only non-empty values, so an empty or null webData leaves any earlier value in the
     * bundle.
     */
    public static void putWebData(Bundle bundle, String webData) {
        if (!TextUtils.isEmpty(webData)) {
            bundle.putString("web_data", webData);
        }
    }

    /**
     * Returns null without doing anything when the activity is destroyed. The step data and
     * template travel in the arguments, so they survive recreation, while the callback lives only
     * in a field.
     */
    @MainThread
    public static ResultWebProcessingFragment show(
            @Nullable FragmentActivity activity,
            ProcessorStateData stateData,
            TemplateModel template,
            Callback callback
    ) {
        if (UtilsCommon.isActivityDestroyed(activity)) {
            return null;
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        // An existing dialog under the same tag is removed first, so at most one instance is added
        // by this method. The two separate commits let a remove and an add run even after the
        // state is saved.
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment != null) {
            FragmentTransaction removeRecord = fm.beginTransaction();
            removeRecord.remove(fragment);
            removeRecord.commitAllowingStateLoss();
        }

        ResultWebProcessingFragment dialog = new ResultWebProcessingFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ProcessorStateData.TAG, stateData);
        arguments.putParcelable(TemplateModel.EXTRA, template);
        dialog.setArguments(arguments);
        dialog.callback = callback;

        FragmentTransaction backStackRecord = fm.beginTransaction();
        backStackRecord.add(dialog, TAG);
        backStackRecord.commitAllowingStateLoss();

        return dialog;
    }

    // endregion creation

    // -----------------------------------------------------------------------------------------------------
    // region dialog lifecycle
    // -----------------------------------------------------------------------------------------------------

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tells the host before the base DialogFragment processes the cancel.
        if (callback != null) {
            callback.onCancel3();
        }

        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Photo_Styled_ProcessingVariantDialog);
        // The anonymous subclass sends mask results straight into the page's script queue.
        // runCallback only records the js in the saved field instead of running it.
        editMaskProcessor = new WebActionUriParser.EditMaskEventProcessor(
                this,
                mPendingUpdateMaskCallbackJs,
                "web_processing"
        ) {

            @Override
            public void runCallback(final String js) {
                mPendingUpdateMaskCallbackJs = js;
            }

            @Override
            public void onMasksResult(String json) {
                // Null until onViewCreated has run, or when the view was replaced by the Space
                // placeholder; the result is then dropped.
                if (jsController != null) {
                    jsController.enqueueScript(json);
                }
            }
        };
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this));
        // dialog is not cancelable by touch outside
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any failure here, such as missing arguments, an out-of-range progress, an empty
        // processing_url or a null step, lands in the catch block below.
        try {
            final Bundle args = getArguments();
            template = args.getParcelable(TemplateModel.EXTRA);
            stateData = args.getParcelable(ProcessorStateData.TAG);
            // progress is used as the step index. For example, progress 1 picks processorSteps[1]
            // and, for a composition, templateModels[1].
            stepIndex = stateData.progress;
            currentStep = stateData.processorSteps.get(stepIndex);

            // A plain template serves every step. A CompositionModel holds one template per step,
            // and the one at stepIndex supplies the URL.
            TemplateModel currentStepTemplate = stateData.templateModel;
            if (currentStepTemplate instanceof CompositionModel) {
                currentStepTemplate = ((CompositionModel) currentStepTemplate).templateModels.get(stepIndex);
            }
            currentTemplate = currentStepTemplate;
            processingUrl = currentTemplate.processingUrl;

            if (TextUtils.isEmpty(processingUrl)) {
                throw new IllegalArgumentException("Empty processing_url");
            }

            // currentStep is not dereferenced before this check, so a null entry reaches this
            // clear message instead of a NullPointerException.
            if (currentStep == null) {
                throw new IllegalArgumentException("Empty ProcessorStep");
            }

            return inflater.inflate(R.layout.web_processing_fragment, container, false);
        } catch (Throwable e) {
            // Reports the error, shows it as a toast and tells the host onFailure. It returns a
            // Space, which onViewCreated recognizes and skips.
            Context context = requireContext();
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
            Utils.showToastText(context, "Error: " + e.getMessage(), ToastType.ERROR);
            notifyFailed();
            return new Space(context); // dummy view
        }
    }

    /**
     * Static, with the fragment passed in, so the ad callback and the view setup can share it. It
     * fills in the query parameters per input image, then step info and the caller's params, then
     * device info. It stores the result in loadedUrl and loads it when a WebView exists.
     */
    public static void loadResultUrl(ResultWebProcessingFragment fragment, @NonNull final Map<String, String> params) {
        // Stops any pull spinner. Pull-to-refresh is then enabled only when there is a WebView to
        // reload.
        if (fragment.refreshLayout != null) {
            fragment.refreshLayout.setRefreshing(false);
            fragment.refreshLayout.setEnabled(fragment.webView != null);
        }

        Uri uri = Utils.parseUriOrNull(fragment.processingUrl);
        Uri.Builder builder = uri.buildUpon();

        // input images
        boolean noUi = false;
        // Each input image i adds url[i], rect[i], rotation[i], flip[i] and order[i], plus
        // fixed[i] when keepAspect is set and alt_body[i] when the model carries one. The keys for
        // url and rect come from StringUtils.indexedKey.
        for (int i = 0; i < fragment.currentStep.inputModels.length; i++) {
            ImageProcessModel model = fragment.currentStep.inputModels[i];
            builder.appendQueryParameter(StringUtils.indexedKey("url[", i, "]"), model.target.uri.toString());

            // A stored crop goes through Utils.clampAndRoundRect before it is written. A missing
            // crop is sent as the whole image, which formats as (0.0, 0.0, 1.0, 1.0).
            RectF cropRect = model.crop;
            if (cropRect != null) {
                Utils.clampAndRoundRect(cropRect);
            } else {
                cropRect = new RectF(0, 0, 1, 1);
            }
            builder.appendQueryParameter(StringUtils.indexedKey("rect[", i, "]"), "("
                    + cropRect.left + ", " + cropRect.top
                    + ", " + cropRect.right + ", " + cropRect.bottom
                    + ")");
            // A null rotation is sent as 0. order is always 1.
            builder.appendQueryParameter("rotation[" + i + "]", String.valueOf(model.rotation != null ? model.rotation : 0));
            builder.appendQueryParameter("flip[" + i + "]", String.valueOf(model.mirrorMode));
            builder.appendQueryParameter("order[" + i + "]", "1");
            if (model.keepAspect) {
                builder.appendQueryParameter("fixed[" + i + "]", "1");
            }

            // proceed_to_result stores an alt_body map into the image models' extras. When such a
            // value is present it is forwarded, and no_ui=1 is added once for the whole URL.
            String altBody = null;
            if (!UtilsCommon.isEmptyMap(model.extras)) {
                altBody = model.extras.get("alt_body");
            }
            if (!TextUtils.isEmpty(altBody)) {
                builder.appendQueryParameter("alt_body[" + i + "]", altBody);
                noUi = true;
            }
        }

        // Sends back any web_data that an earlier result stored for this step's composition step.
        Bundle webDataBundle = fragment.currentStep.compositionStep.outOptions;
        String webData = getWebData(webDataBundle);
        if (!TextUtils.isEmpty(webData)) {
            builder.appendQueryParameter("web_data", webData);
        }

        // step_idx is 1-based. For example, stepIndex 0 of a three-step job sends step_idx=1 and
        // steps=3.
        builder.appendQueryParameter("step_idx", String.valueOf(fragment.stepIndex + 1));
        builder.appendQueryParameter("steps", String.valueOf(fragment.stateData.stepCount));

        builder.appendQueryParameter("mask_support", "1");

        if (noUi) {
            builder.appendQueryParameter("no_ui", "1");
        }

        // Caller params go last. appendQueryParameter adds rather than replaces, so a key that is
        // already present would appear twice.
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }

        Context context = fragment.requireContext();

        // Device and geo parameters are added unless the host ends with instagram.com; an empty
        // host also gets them. A failure here is only reported, and the URL is still loaded
        // without them.
        try {
            String host = uri.getHost();
            if (TextUtils.isEmpty(host) || !host.toLowerCase(Locale.US).endsWith("instagram.com")) {
                AnalyticsDeviceInfo deviceInfo = AnalyticsDeviceInfo.getInstance(context);
                deviceInfo.appendParams(context, builder);
                deviceInfo.addGeoipParam(context, builder);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
        }

        Uri finalUri = builder.build();
        // Stored even when there is no WebView, so a later reload can use it.
        fragment.loadedUrl = finalUri.toString();

        if (fragment.webView != null && !TextUtils.isEmpty(fragment.loadedUrl)) {
            fragment.webView.setBackgroundColor(fragment.backgroundColor);
            fragment.webView.loadUrl(fragment.loadedUrl);
            fragment.webView.setBackgroundColor(fragment.backgroundColor);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardUnregistrar != null) {
            ((SimpleUnregistrar) keyboardUnregistrar).unregister();
        }
        adjustForKeyboard(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The WebView is resumed and paused with the dialog's start and stop. Errors are only
        // reported so they cannot break the lifecycle call.
        try {
            if (webView != null) {
                webView.onResume();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, getContext());
        }
    }

    @Override
    public void onStop() {
        try {
            if (webView != null) {
                webView.onPause();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, getContext());
        }

        super.onStop();
    }

    // endregion dialog lifecycle

    // -----------------------------------------------------------------------------------------------------
    // region view lifecycle
    // -----------------------------------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // This is the placeholder from a failed onCreateView; nothing else in this setup should
        // run for it.
        if (view instanceof Space) {
            return;
        }

        //noinspection ConstantConditions
        webViewCard = view.findViewById(R.id.web_view_card);
        webView = webViewCard.findViewById(R.id.web_view);
        // jsController must exist before the client is built, because the client's constructor
        // hands jsController to several processors.
        jsController = new JsController(this, TAG, this, webView);
        priceSetter = new JsPriceSetter(this, TAG);

        // A failure while configuring the WebView shows the load error, and setup continues.
        try {
            final String LOG_TAG = TAG;
            if (webViewClient == null) {
                webViewClient = new ProcessingWebViewClient(this, true);
            }
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new FixVideoPosterWebChromeClient(LOG_TAG));
            WebSettings settings = webView.getSettings();
            Utils.configureWebSettings(settings);
            settings.setDomStorageEnabled(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } catch (Throwable e) {
            showLoadError(e);
        }

        backgroundColor = MaterialColors.getColor(webView, R.attr.mainBgColor);

        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        AppHelpers.tintSwipeRefreshLayout(refreshLayout);
        // Pull-to-refresh disables itself and reloads loadedUrl. It stays disabled until
        // loadResultUrl or a load error enables it again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (UtilsCommon.isFragmentUnavailable(ResultWebProcessingFragment.this)) {
                    return;
                }
                if (refreshLayout != null) {
                    refreshLayout.setEnabled(false);
                }
                reload();
            }
        });
        refreshLayout.setEnabled(false);

        Context context = requireContext();
        // When offline, the page is not loaded and the error snackbar offers a retry.
        if (UtilsCommon.isNetworkConnected(context)) {
            Bundle savedViewState;
            if (savedInstanceState != null) {
                savedViewState = savedInstanceState.getBundle("web_view_state");
            } else {
                savedViewState = null;
            }

            // A saved WebView state is restored instead of building a new URL. Without one, the ad
            // step runs first and then the page loads with nad_showed=0.
            if (savedViewState != null) {
                webView.restoreState(savedViewState);
            } else {
                showAd(new ShowAdCallback() {
                    @Override
                    public void onAdFinished() {
                        Map<String, String> params = new HashMap<>();
                        params.put("nad_showed", "0");
                        loadResultUrl(ResultWebProcessingFragment.this, params);
                    }
                });
            }
        } else {
            showLoadError(new NoInternetException(context));
        }

        // Kept so onDestroyView can unregister the listener.
        keyboardUnregistrar = Utils.registerKeyboardListener(requireActivity(), this);

        // RestoreConnectionListener is given this fragment as lifecycle owner, so connection
        // changes are observed only while the fragment's lifecycle allows.
        ConnectionLiveData.observeConnection(requireContext(), this, new RestoreConnectionListener(this));

        // clear the toolbar and color it like the activity's toolbar
        ToolbarActivity activity = ((ToolbarActivity) requireActivity());
        // The dialog's toolbar copies the host activity's icon tint and background color. The
        // requireActivity() cast assumes the host is a ToolbarActivity.
        int tint = activity.getResolvedIconColor();
        int toolbarBgColor = activity.getToolbarBackgroundColor();

        final Toolbar toolbar = ((Toolbar) view.findViewById(R.id.toolbar));
        toolbar.setNavigationIcon(null);
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setTextColor(tint);
            textView.setText(R.string.processing_title);
        }
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        toolbar.setLogo(null);

        view.findViewById(R.id.app_bar_layout).setBackgroundColor(toolbarBgColor);
        // android.R.id.button1 inside the toolbar is used as the back button and gets the back
        // icon with the same tint.
        ImageView ivBtnBack = toolbar.findViewById(android.R.id.button1);
        ivBtnBack.setImageResource(R.drawable.ic_back);
        AppHelpers.setImageTint(ivBtnBack, tint);
        ivBtnBack.setOnClickListener(new BackClickListener(this));
    }

    // endregion view lifecycle

    // -----------------------------------------------------------------------------------------------------
    // region keyboard
    // -----------------------------------------------------------------------------------------------------

    @Override
    public void onVisibilityChanged(boolean isOpen) {
        Log.i(TAG, "onKeyboard VisibilityChanged: isOpen=" + isOpen);
        adjustForKeyboard(isOpen);
    }

    /**
     * With the keyboard open the window resizes (ADJUST_RESIZE) so the WebView's inputs stay
     * visible; with it closed the window pans. It also hides the MainActivity bottom navigation
     * while the keyboard is open. It returns early when the fragment is unavailable or the window
     * is null.
     */
    @TargetApi(21)
    public final void adjustForKeyboard(boolean isOpen) {
        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }
        Window window = getActivity().getWindow();
        if (window != null) {
            window.setSoftInputMode(isOpen
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            return;
        }

        FragmentActivity activity = requireActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).updateBottomNavVisibility(!isOpen);
        }

        BaseActivity baseActivity = (BaseActivity) activity;
        int defaultStatusBarColor = baseActivity.getStatusBarColor(activity);
        Integer currentStatusBarColor = baseActivity.getWindow().getStatusBarColor();
        // The status bar is recolored to colorSurface, with white as fallback, only while it still
        // shows the activity's default color. statusBarColorChanged then makes the close path
        // restore it.
        if (isOpen && (currentStatusBarColor == null || currentStatusBarColor == defaultStatusBarColor)) {
            baseActivity.setStatusBarColor(MaterialColors.getColor(baseActivity, R.attr.colorSurface, Color.WHITE));
            statusBarColorChanged = true;
        } else if (!isOpen && statusBarColorChanged) {
            baseActivity.applyStatusBarColor(activity);
            statusBarColorChanged = false;
        }
    }

    // endregion keyboard

    // -----------------------------------------------------------------------------------------------------
    // region js
    // -----------------------------------------------------------------------------------------------------

    @Override
    public boolean isReady() {
        // True only while resumed with a WebView whose client has seen onPageFinished. pageLoaded
        // drops back to false when a navigation starts.
        return isResumed() && webView != null
                && webViewClient != null && webViewClient.pageLoaded;
    }

    // endregion js

    // -----------------------------------------------------------------------------------------------------
    // region errors notifications
    // -----------------------------------------------------------------------------------------------------

    public final void notifyFailed() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    public final void showLoadError(@NonNull final Throwable e) {
        // The error is logged and reported even when the fragment is unavailable; only the UI work
        // below is skipped.
        Context context = requireContext();
        Log.e(TAG, "", e);
        AnalyticsUtils.reportException(e, context);

        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }

        if (webView != null) {
            webView.setBackgroundColor(backgroundColor);
            // Queued scripts are cleared so they do not run on the blank page. The next
            // onPageFinished clears the history, so back navigation does not return to the failed
            // page. loadFailed stays set until a real page finishes.
            loadFailed = true;
            if (jsController != null) {
                jsController.pendingScripts.clear();
            }
            if (webViewClient != null) {
                webViewClient.needsClearHistory = true;
            }
            webView.loadUrl("about:blank");
            webView.setBackgroundColor(backgroundColor);
        }

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        // The snackbar's retry runs reload unless the fragment is gone by then.
        ErrorHandler.showErrorSnackbar(context, e, refreshLayout, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentUnavailable(ResultWebProcessingFragment.this)) {
                    return;
                }
                reload();
            }
        }, webView != null);
    }

    /**
     * Reloads the URL built by loadResultUrl. When there is no WebView or no URL has been built
     * yet, the host gets onFailure instead.
     */
    public final void reload() {
        if (webView != null && !TextUtils.isEmpty(loadedUrl)) {
            ErrorHandler.hideSnackbars();

            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }

            webView.setBackgroundColor(backgroundColor);
            webView.loadUrl(loadedUrl);
            webView.setBackgroundColor(backgroundColor);
        } else {
            notifyFailed();
        }
    }

    // endregion errors notifications

    // -----------------------------------------------------------------------------------------------------
    // region ads
    // -----------------------------------------------------------------------------------------------------

    public interface ShowAdCallback {

        void onAdFinished();
    }

    /**
     * The listener is invoked right away on the calling thread. requireContext() throws when the
     * fragment is detached, so the listener then never runs.
     */
    public final void showAd(final ShowAdCallback listener) {
        requireContext();
        if (listener != null) {
            listener.onAdFinished();
        }
    }

    // endregion ads

    // -----------------------------------------------------------------------------------------------------
    // region external links
    // -----------------------------------------------------------------------------------------------------

    public class ProcessingWebViewClient
            extends BaseWebViewClient
            implements WebActionUriParser.ActionCallBack {

        /**
         * Weak, so the client does not keep a detached fragment alive; getLifecycleOwner may then
         * return null.
         */
        public final WeakReference<Fragment> fragmentRef;
        public final WebActionUriParser.ActionProcessor actionProcessor;

        /**
         * needsClearHistory is set by showLoadError and consumed once in onPageFinished.
         * pageLoaded is set in onPageFinished and cleared whenever a navigation is allowed to
         * proceed.
         */
        public boolean needsClearHistory, pageLoaded;
        /**
         * When true, errors in sub-resources while online are only reported. Main-frame errors and
         * errors while offline always show the load error.
         */
        public final boolean silentErrors;

        public ProcessingWebViewClient(@NonNull Fragment fragment, boolean silentErrors) {
            super(fragment.requireContext(), silentErrors);

            final Context _context = appContext;

            // Built from jsController and editMaskProcessor, so it must be created after both
            // exist. The inline processors return true when they handled an action and false
            // otherwise.
            actionProcessor = new WebActionUriParser.MultiActionProcessor(
                    new WebActionUriParser.OpenUrlEventProcessor(appContext, this),
                    new NativePhotoSelectProcessor(ResultWebProcessingFragment.this, this, jsController),
                    new NativeInstalledAppsProcessor(appContext, this, jsController),
                    new GetAppVersionCodeProcessor(this, jsController),
                    new OpenBannerProcessor(ResultWebProcessingFragment.this, this, jsController),
                    editMaskProcessor,
                    new WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor(template.legacyId, "web_processing") {

                        // Purchase and restore actions are logged with the banner analytics event
                        // before the base handling. An empty callback is logged as restore or
                        // ultimate_pro.
                        @Override
                        public boolean buyPro() {
                            return super.buyPro();
                        }

                        @Override
                        public BaseActivity getBaseActivity() {
                            // Null when the activity is gone, so the base class gets no stale
                            // activity.
                            BaseActivity activity = (BaseActivity) getActivity();
                            return Utils.isActivityUnavailable(activity) ? null : activity;
                        }

                        @Override
                        public boolean restore(String callback) {
                            AnalyticsEvent.logWvBannerButtonTapped(appContext, productId, placement, TextUtils.isEmpty(callback) ? "restore" : callback, null);
                            return super.restore(callback);
                        }

                        @Override
                        public boolean purchaseInApp(String callback) {
                            AnalyticsEvent.logWvBannerButtonTapped(appContext, productId, placement, callback, null);
                            return super.purchaseInApp(callback);
                        }

                        @Override
                        public boolean purchaseSubscription(String callback) {
                            AnalyticsEvent.logWvBannerButtonTapped(appContext, productId, placement, TextUtils.isEmpty(callback) ? "ultimate_pro" : callback, null);
                            return super.purchaseSubscription(callback);
                        }
                    },
                    new WebActionUriParser.ActionProcessor() {

                        @Override
                        public boolean process(String action, Uri uri) {
                            // status OK completes the step. Error shows the page's description and
                            // fails. Any other status is only logged and reported, and the dialog
                            // stays open. Every proceed_to_result returns true, consumed.
                            if ("proceed_to_result".equals(action)) {
                                String status = uri.getQueryParameter("status");
                                if ("OK".equalsIgnoreCase(status)) {
                                    String resultUrl = uri.getQueryParameter("result_url");
                                    String web_data = uri.getQueryParameter("web_data");
                                    // Without a callback or with an out-of-range progress, the OK
                                    // result is dropped silently and the dialog stays.
                                    if (callback != null && !UtilsCommon.isEmptyCollection(stateData.processorSteps)
                                            && Utils.isValidListIndex(stateData.processorSteps, stateData.progress)) {

                                        // Writes into the same stateData object that later goes to
                                        // onResult.
                                        ProcessorStep step = stateData.processorSteps.get(stateData.progress);
                                        step.resultUri = Uri.parse(resultUrl);

                                        Bundle options = step.compositionStep.outOptions;
                                        putWebData(options, web_data);

                                        CropNRotateModel[] cropModels = stateData.cropModels;
                                        ImageProcessModel[] processModels = stateData.remoteImageModels;

                                        // SparseArrayCompat keeps its keys sorted, so the Mask
                                        // list comes out in ascending index order whatever order
                                        // the query parameters had.
                                        SparseArrayCompat<String> bodyMasks = new SparseArrayCompat<>(), altMasks = new SparseArrayCompat<>();

                                        Set<String> paramNames = uri.getQueryParameterNames();
                                        for (String param : paramNames) {
                                            if (!TextUtils.isEmpty(param)) {
                                                int startIndex = param.indexOf("body_");
                                                if (startIndex >= 0) {
                                                    // Takes the number after body_. For example,
                                                    // alt_body_3 gives indexOf 4, so the number is
                                                    // parsed from substring(9), which is 3. body_2 gives
                                                    // 0 and parses substring(5), which is 2. A
                                                    // non-numeric suffix gives -1 and is skipped.
                                                    int cropIndex = UtilsCommon.parseIntOrDefault(param.substring(startIndex + 5), -1);
                                                    if (cropIndex >= 0) {
                                                        final String altMask = uri.getQueryParameter(param);
                                                        if (!TextUtils.isEmpty(altMask)) {
                                                            if (param.contains("alt_body_")) {
                                                                altMasks.put(cropIndex, altMask);
                                                                // an alternative mask also replaces the body mask
                                                                bodyMasks.put(cropIndex, altMask);
                                                            } else {
                                                                // add only if no mask is stored for this index yet
                                                                if (bodyMasks.indexOfKey(cropIndex) < 0) {
                                                                    bodyMasks.put(cropIndex, altMask);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Each entry becomes a body Mask under its raw key. An
                                        // empty list removes Mask.EXTRA, so masks from an earlier
                                        // result do not stay in the step's options.
                                        ArrayList<Mask> masks = new ArrayList<>();

                                        for (int i = 0; i < bodyMasks.size(); i++) {
                                            int index = bodyMasks.keyAt(i);
                                            String path = bodyMasks.get(index);
                                            Mask m = new Mask(index, "body", path);
                                            masks.add(m);
                                        }
                                        if (UtilsCommon.isEmptyCollection(masks)) {
                                            options.remove(Mask.EXTRA);
                                        } else {
                                            options.putParcelableArrayList(Mask.EXTRA, masks);
                                        }

                                        // alternative masks handling
                                        for (int i = 0; i < altMasks.size(); i++) {
                                            // Keys are treated as 1-based here. For example,
                                            // alt_body_2 is written to cropModels[1] and
                                            // remoteImageModels[1]. A key that falls outside
                                            // either array is ignored.
                                            int index = altMasks.keyAt(i);
                                            --index;
                                            String path = altMasks.get(index + 1);
                                            if (Utils.isValidArrayIndex(cropModels, index) && Utils.isValidArrayIndex(processModels, index)) {
                                                CropNRotateModel cropModel = cropModels[index];
                                                ImageProcessModel processModel = processModels[index];
                                                HashMap<String, String> maskMap = new HashMap<>(1);
                                                maskMap.put("alt_body", path);
                                                // The same one-entry map is shared by the crop model
                                                // and the image model. loadResultUrl later reads
                                                // alt_body from an image model's extras.
                                                cropModel.altMasks = maskMap;
                                                processModel.extras = maskMap;
                                                StringUtils.newBuilder("setAltMask for ").append(cropModel.uriPair.getRemoteUri())
                                                        .append(" -> ").append(path).toString();
                                            }
                                        }

                                        // Dismissing with state loss allowed lets this still
                                        // finish if the host's state is already saved.
                                        callback.onResult(ResultWebProcessingFragment.this, stateData);
                                        dismissAllowingStateLoss();
                                    }
                                } else if ("Error".equalsIgnoreCase(status)) {
                                    // The description is shown only when present; onFailure is
                                    // sent either way.
                                    String description = uri.getQueryParameter("description");
                                    if (!TextUtils.isEmpty(description)) {
                                        Utils.showToastText(requireActivity(), description, ToastType.ERROR);
                                    }
                                    notifyFailed();
                                } else {
                                    final IllegalStateException e = new IllegalStateException("Illegal web result status: " + status);
                                    Log.e(TAG, "about:blank", e);
                                    AnalyticsUtils.reportException(e, getContext());
                                }
                                return true;
                            }
                            return false;
                        }
                    },
                    new WebActionUriParser.NativeAnalyticsEventProcessor(_context, "web_processing"),
                    new WebActionUriParser.ActionProcessor() {

                        @Override
                        public boolean process(String action, Uri uri) {
                            switch (action) {
                                case "showNativeAds": {
                                    // The ad step finishes at once, and the page's func is then
                                    // called with {"nad_showed":"0"}. The call is queued, not run
                                    // directly, and is remembered in pendingJsCall.
                                    final String func = uri.getQueryParameter("func");
                                    showAd(new ShowAdCallback() {

                                        @Override
                                        public void onAdFinished() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("nad_showed", "0");
                                            sendResult(params);
                                        }

                                        public final void sendResult(final @NonNull Map<String, String> result) {
                                            // Drops the result when there is no JsController, no
                                            // func, or a func that is not a plain or dotted
                                            // identifier.
                                            if (jsController == null || func == null || !JS_FUNCTION_NAME.matcher(func).matches()) {
                                                return;
                                            }
                                            String json = new Gson().toJson(result);
                                            pendingJsCall = func + "(" + json + ")";
                                            jsController.enqueueScript(pendingJsCall);
                                        }
                                    });
                                    break;
                                }

                                case "hideNativeAds": {
                                    // Removes the queued answer from showNativeAds if it has not
                                    // been taken from the queue yet.
                                    if (jsController != null && !TextUtils.isEmpty(pendingJsCall)) {
                                        jsController.pendingScripts.remove(pendingJsCall);
                                    }
                                    break;
                                }

                                // Unknown actions return false, so the action stays unhandled
                                // here.
                                default:
                                    return false;
                            }

                            return true;
                        }
                    },
                    new GetCommonParamsProcessor(_context, this, jsController)
            );

            fragmentRef = new WeakReference<>(fragment);
            this.silentErrors = silentErrors;
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            // May return null once the fragment has been collected.
            return fragmentRef.get();
        }

        @Override
        public void onError(Uri uri, String scheme, String host, Throwable e) {
            // Logged and reported only when a throwable is present; otherwise the error is
            // ignored.
            String msg = host + ", uri: " + uri;
            if (e != null) {
                Log.e(TAG, msg, e);
                AnalyticsUtils.logMessage(msg);
                AnalyticsUtils.reportException(e, appContext);
            }
        }

        @Override
        public void onPageError(String failingUrl, boolean isForMainFrame, @Nullable Integer errorCode, @Nullable String description) {
            // The local loadedUrl hides the fragment field, so the field is written out with
            // ResultWebProcessingFragment.this. The analytics flag tells whether the WebView still
            // shows the URL this fragment built.
            Context context = getContext();
            if (webView == null || context == null) {
                return;
            }
            String loadedUrl;
            AnalyticsEvent.logWvTabLoadingError(context, TextUtils.equals(ResultWebProcessingFragment.this.loadedUrl, loadedUrl = webView.getUrl()),
                    errorCode, description, "web_processing", failingUrl);

            // The message reads "description, url: failingUrl", or "url: failingUrl" when there is
            // no description.
            StringBuilder sb = new StringBuilder();
            if (TextUtils.isEmpty(description)) {
                sb.append("url: ");
            } else {
                sb.append(description).append(", url: ");
            }
            sb.append(failingUrl);

            HttpException ce = new HttpException(errorCode, sb.toString(), description);
            // For example, a failed image on an online page is only reported, but a failed main
            // page triggers showLoadError.
            if (silentErrors && !isForMainFrame && UtilsCommon.isNetworkConnected(context)) {
                Log.e(TAG, "", ce);
                AnalyticsUtils.reportException(ce, context);
            } else {
                showLoadError(ce);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Late callbacks after the fragment is gone change no state.
            if (UtilsCommon.isFragmentUnavailable(ResultWebProcessingFragment.this)) {
                return;
            }

            // pageLoaded turns true before enqueueScript is called. enqueueScript gets null, so no
            // new script is added.
            pageLoaded = true;
            if (jsController != null) {
                jsController.enqueueScript(null);
            }
            // The price setter is pointed at the current WebView before it runs its script.
            if (priceSetter != null) {
                priceSetter.webView = webView;
                priceSetter.executeJs();
            }

            if (needsClearHistory && webView != null) {
                needsClearHistory = false;
                webView.clearHistory();
            }

            // A finished about:blank is the error page, so it keeps loadFailed and the refresh
            // state. The first real page clears loadFailed and then stops and disables
            // pull-to-refresh.
            boolean isBlankPage = "about:blank".equalsIgnoreCase(url);
            if (loadFailed && !isBlankPage) {
                loadFailed = false;
            }

            if (refreshLayout != null && !isBlankPage && !loadFailed) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            }
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is blocked once the fragment is unavailable or the request is null.
            if (UtilsCommon.isFragmentUnavailable(ResultWebProcessingFragment.this) || request == null) {
                return true;
            }

            Uri uri = request.getUrl();
            if (UtilsCommon.isIgnoredUrl(uri)) {
                return true;
            }

            // Callback URIs go to the processor chain and never load as pages.
            if (WebActionUriParser.isCallbackUri(uri)) {
                WebActionUriParser.dispatchUri(uri, actionProcessor);
                return true;
            }

            if (super.shouldOverrideUrlLoading(view, request)) {
                return true;
            }

            uri.toString();
            // The page is about to change, so isReady stays false until this load finishes.
            pageLoaded = false;
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Used by older WebViews that pass a string. It follows the same path as the
            // request-based overload, except that the ignored-URL check is not made here.
            if (UtilsCommon.isFragmentUnavailable(ResultWebProcessingFragment.this) || TextUtils.isEmpty(urlString)) {
                return true;
            }

            if (WebActionUriParser.isCallbackString(urlString)) {
                WebActionUriParser.dispatchString(urlString, actionProcessor);
                return true;
            }

            if (super.shouldOverrideUrlLoading(view, urlString)) {
                return true;
            }

            pageLoaded = false;
            return false;
        }
    }

    // endregion external links
}
