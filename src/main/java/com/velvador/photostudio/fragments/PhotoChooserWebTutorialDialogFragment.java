/*
 * Shows a template's web tutorial page in a dialog until the user dismisses it with the don't-show
 * box checked; a forced call skips that check. showIfNeeded finds the tutorial URL and checks the
 * network and a SharedPreferences flag keyed by a hash of that URL. It then adds the fragment with
 * the URL and the template legacy id as arguments. onCreateDialog appends device parameters and
 * loads the page in a WebView. It sizes the page from two asynchronous sources: the page's own
 * getContentSizeDp() answer and the WebView's first layout. applySizes runs after each and only
 * acts once both are known; page errors are reported and close the dialog.
 */
package com.velvador.photostudio.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.controls.webview.BaseWebViewClient;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.IOException;

import unnamed.StringUtils;

/**
 * Если mDontShowAgain, сохраняем в prefs: key=хэш url|value=false
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PhotoChooserWebTutorialDialogFragment extends BaseDialogFragment
{
	// showIfNeeded also looks up this tag so that an unforced call does not add a second copy
	// while one is already attached.
	public static final String TAG = UtilsCommon.makeTag(PhotoChooserWebTutorialDialogFragment.class.getSimpleName());

	/**
	 * Полученные в результате js getContentSizeDp() размеры контента
	 */
	public Size contentSize = null;
	// WebView size in pixels taken at its first global layout; with contentSize it caps the final
	// size.
	public Size viewSize = null;
	// Read from the arguments in every onCreateDialog call, not from saved state, and sent with
	// each analytics event.
	public String templateLegacyId;

	// Changed only by the checkbox; read when "got it" is tapped and in sendResultAnalytics.
	@State
	public boolean mDontShowAgain;

	// A plain field set by showIfNeeded and not part of the saved state; onDismiss forwards every
	// dismissal to it when present.
	public DialogInterface.OnDismissListener dismissListener;

	public View dialogView;
	public WebView webView;
	// Created once per fragment instance and reused if onCreateDialog runs again for the same
	// instance.
	public BaseWebViewClient webViewClient;


	// The key must come from the same raw argument URL in showIfNeeded (read) and the "got it"
	// handler (write), or the saved flag would never match. It is the MD5 from Utils; if that is
	// empty or throws, the failure is reported and the decimal String.hashCode of the URL is used
	// instead.
	public static String getPrefKey(Context context, String url)
	{
		try {
			String key = Utils.md5Hash(url);
			if (!TextUtils.isEmpty(key)) {
				return key;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			AnalyticsUtils.reportException(t,context);
		}

		return String.valueOf(url.hashCode());
	}

	// For a composition, returns the tutorial of the first non-null step flagged tutorialInCombo
	// with a non-empty tutorial. A composition with no such step yields null. Any other template
	// returns its own tutorial field, which may be empty.
	public static String getTutorialUrl(TemplateModel templateModel)
	{
		if (templateModel instanceof CompositionModel) {
			for (CompositionStep step : ((CompositionModel) templateModel).templateModels) {
				if (step != null && step.flags.tutorialInCombo && !TextUtils.isEmpty(step.tutorial)) {
					return step.tutorial;
				}
			}

			return null;
		}


		return templateModel.tutorial;
	}

	// Returns true only when the add transaction was committed; the caller gets false for no URL,
	// no network, an attached instance or a stored "don't show" flag.
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean showIfNeeded(final FragmentActivity activity, TemplateModel templateModel,
									   DialogInterface.OnDismissListener dismissListener, boolean forced)
	{
		String tutorialUrl = getTutorialUrl(templateModel);
		if (TextUtils.isEmpty(tutorialUrl)) {
			return false;
		}

		// Network is required even when forced. forced bypasses both the attached-tag check and
		// the preference, and a missing preference counts as true, so the tutorial shows until
		// false is stored.
		if (UtilsCommon.isNetworkConnected(activity) && (forced || (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null && activity.getSharedPreferences(PermissionHelper.tag, Context.MODE_PRIVATE)
																						  .getBoolean(getPrefKey(activity, tutorialUrl), true))))
		{
			PhotoChooserWebTutorialDialogFragment dialogFragment = new PhotoChooserWebTutorialDialogFragment();
			dialogFragment.dismissListener = dismissListener;

			// The raw URL, without device parameters, is passed on; onCreateDialog later uses it
			// as the preference key.
			Bundle args = StringUtils.createArgs("url", tutorialUrl);
			args.putString("template_legacy_id",templateModel.legacyId);
			dialogFragment.setArguments(args);
			AnalyticsEvent.logTutorialShown(activity, "template_hint", templateModel.legacyId);
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(dialogFragment, TAG);
			// State loss is allowed so the call still works after the activity has saved its
			// state; the transaction itself runs later on the main thread.
			transaction.commitAllowingStateLoss();

			return true;
		}
		else {
			// Only a forced request tells the user why nothing appeared; unforced refusals stay
			// silent.
			if (forced) {
				Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
			}
			return false;
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Context context = requireContext();
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_MinWidth);

        // Any failure while building is reported, schedules a dismissal, and still hands the
        // framework a bare dialog from the builder.
        try {
            Bundle args = getArguments();
            final String urlString = args.getString("url");
            // Null or malformed URLs are rejected here, before Uri.parse, and land in the catch
            // below.
            if (!URLUtil.isValidUrl(urlString)) {
                throw new IllegalArgumentException("Invalid url: " + urlString);
            }
            Uri uri = Uri.parse(urlString);
            // The placement rewrite happens only when the test placement check box is on and the
            // url carries a non-empty placement parameter.
            Uri preparedUri = EasterEggDialogFragment.testPlacementsCheckBox.getValue(context) && !TextUtils.isEmpty(uri.getQueryParameter("placement"))
                    ? Utils.rewriteUriForEnvironment(context, uri, true) : uri;
            // Device parameters go only into fullUrl, which is loaded; urlString stays unchanged
            // for the preference key.
            AnalyticsDeviceInfo deviceInfo = AnalyticsDeviceInfo.getInstanceWithCallback(context, null);
            Uri.Builder uriBuilder = preparedUri.buildUpon();
            deviceInfo.appendParams(context, uriBuilder);
            String fullUrl = uriBuilder.build().toString();
            templateLegacyId = args.getString("template_legacy_id");
            LayoutInflater inflater = LayoutInflater.from(context);
            dialogView = inflater.inflate(R.layout.photo_chooser_web_tutorial, null, false);

            // The view starts at 90% of the display in each axis, e.g. 1080x1920 gives a minimum
            // of 972x1728, until applySizes shrinks it.
            Point displaySize = UtilsCommon.getDisplaySize(context);
            dialogView.setMinimumWidth((int) (displaySize.x * 0.9f));
            dialogView.setMinimumHeight((int) (displaySize.y * 0.9f));

            final WebView webView = dialogView.findViewById(R.id.web_view);
            this.webView = webView;

            if (this.webViewClient == null) {
                this.webViewClient = new BaseWebViewClient(context) {
                    @Override
                    public LifecycleOwner getLifecycleOwner() {
                        return PhotoChooserWebTutorialDialogFragment.this;
                    }

                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        super.onPageFinished(view, url);
                        try {
                            //Пытаемся прочитать размеры с content-а
                            Utils.evaluateJavascript(view, "getContentSizeDp()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    //Прочитали как string, возвращаем вида: [num,num]
                                    try {
                                        if (value != null) {
                                            value = value.trim();
                                            // The smallest accepted answer is "[1,1]", hence the
                                            // length of at least 5. For "[320,480]" the text
                                            // splits at the comma into width 320 and height 480
                                            // dp, which are converted to pixels. Non-numeric parts
                                            // throw NumberFormatException, which the catch below
                                            // handles.
                                            if (value.length() >= 5 && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {

                                                int comma = value.indexOf(',');
                                                if (comma >= 0) {
                                                    int width = Integer.parseInt(value.substring(1, comma));
                                                    int height = Integer.parseInt(value.substring(comma + 1, value.length() - 1));
                                                    if (width <= 0 || height <= 0) {
                                                        throw new IllegalStateException("Invalid size, getContentSizeDp() return " + value + ", url: " + url);
                                                    }

                                                    PhotoChooserWebTutorialDialogFragment.this.contentSize = new Size(UtilsCommon.dpToPx(width), UtilsCommon.dpToPx(height));

                                                    // Does nothing yet if the WebView has not been laid
                                                    // out; the layout listener calls it again.
                                                    applySizes(PhotoChooserWebTutorialDialogFragment.this);
                                                    return;
                                                }
                                            }
                                        }
                                        // Reached for a null answer, one without brackets or a
                                        // comma, or a too-short string.
                                        throw new IllegalStateException("getContentSizeDp() return " + value + ", url: " + url);
                                    }
                                    catch (Throwable t) {
                                        // A failed size read is only logged and reported; the
                                        // dialog keeps its layout size.
                                        Log.e(TAG, "", t);
                                        AnalyticsUtils.reportException(t, context);
                                    }
                                }
                            });

                        }
                        catch (Throwable e) {
                            AnalyticsUtils.reportException(e, PhotoChooserWebTutorialDialogFragment.this.getContext());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageError(String url, boolean isMainFrame, Integer statusCode, String errorDescription) {
                        FragmentActivity activity = PhotoChooserWebTutorialDialogFragment.this.getActivity();
                        {
                            IOException exception = new HttpException(statusCode, StringUtils.concat(errorDescription, ", url: ", url), errorDescription);
                            exception.printStackTrace();
                            AnalyticsUtils.reportException(exception, activity);
                        }

                        // The exception above is reported even for an inactive fragment; only the
                        // event and the dismissal are skipped.
                        if (UtilsCommon.isFragmentInactive(PhotoChooserWebTutorialDialogFragment.this)) {
                            return;
                        }

                        AnalyticsEvent.logTutorialError(activity, "template_hint", AnalyticsUtils.getComponentScreenName(activity), statusCode, errorDescription, PhotoChooserWebTutorialDialogFragment.this.templateLegacyId);

                        PhotoChooserWebTutorialDialogFragment.this.dismissAllowingStateLoss();
                    }
                };
            }

            // The client is attached before loadUrl so the first page's finish and error callbacks
            // reach it.
            webView.setWebViewClient(this.webViewClient);

            {
                WebSettings settings = webView.getSettings();
                Utils.configureWebSettings(settings);
                // These overrides come after the shared configuration so they win. File access
                // stays enabled only when the page itself is a file: URL.
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);
                if (!URLUtil.isFileUrl(fullUrl)) {
                    settings.setAllowFileAccess(false);
                }

                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            {
                final ViewTreeObserver vto = webView.getViewTreeObserver();
                if (vto != null) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Measured once: the listener removes itself after the first layout,
                            // so later layout changes do not update viewSize.
                            viewSize = new Size(webView.getWidth(), webView.getHeight());
                            applySizes(PhotoChooserWebTutorialDialogFragment.this);

                            AppHelpers.removeOnGlobalLayoutListener(webView, vto, this);
                        }
                    });
                }
            }

            webView.loadUrl(fullUrl);

            dialogView.findViewById(R.id.web_tutorial_got_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isFragmentInactive(PhotoChooserWebTutorialDialogFragment.this)) {
                        return;
                    }

                    // The flag is written only here, as false under the raw URL's key, which makes
                    // showIfNeeded skip unforced calls for this URL.
                    if (mDontShowAgain) {
                        Context fragmentContext = getContext();
                        fragmentContext.getSharedPreferences(PermissionHelper.tag, Context.MODE_PRIVATE).edit().putBoolean(getPrefKey(fragmentContext, urlString), false).apply();
                    }

                    // Analytics is sent before dismissing; dismissal does not pass through
                    // onCancel, so this path is logged once as got_it.
                    PhotoChooserWebTutorialDialogFragment.this.sendResultAnalytics(true);
                    dismissAllowingStateLoss();
                }
            });

            ((CheckBox) dialogView.findViewById(R.id.web_tutorial_dont_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (UtilsCommon.isFragmentInactive(PhotoChooserWebTutorialDialogFragment.this)) {
                        return;
                    }

                    // Only kept in memory and state; nothing is written to preferences until "got
                    // it" is tapped.
                    mDontShowAgain = isChecked;
                }
            });

            Dialog result = builder
                    .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                    .setView(dialogView)
                    .create();

            // Touches outside do not close the dialog, leaving the button and the back key as the
            // ways out.
            result.setCanceledOnTouchOutside(false);

            return result;
        }
        catch (Throwable t)
		{
		    t.printStackTrace();
			AnalyticsUtils.reportException(t, context);
			dismissAllowingStateLoss();
			return builder.create();
		}
	}

	public final void sendResultAnalytics(boolean gotIt)
	{
		// Extras are the legacy id, "1" or "0" for the checkbox, and "got_it" or "back" for how it
		// closed.
		AnalyticsEvent.logButtonTappedWithExtras(getActivity(), "template_hint_ok", templateLegacyId, mDontShowAgain ? "1" : "0", gotIt ? "got_it" : "back");
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// A cancel, e.g. the back key, is logged as "back".
		sendResultAnalytics(false);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}

	// Per axis takes the smaller of content and view size. For example, content 600x900 px in a
	// view of 972x1200 gives 600x900. It also lowers the dialog's 90% minimum so the dialog can
	// shrink to fit. It returns silently until both sizes and the views exist.
	public static void applySizes(PhotoChooserWebTutorialDialogFragment thiz)
	{
		if (thiz.contentSize == null || thiz.viewSize == null || thiz.dialogView == null || thiz.webView == null) {
			return;
		}

		final ViewGroup.LayoutParams layoutParams = thiz.webView.getLayoutParams();
		if (layoutParams == null) {
			return;
		}

		int dialogWidth = Math.min(thiz.contentSize.width, thiz.viewSize.width);
		int dialogHeight = Math.min(thiz.contentSize.height, thiz.viewSize.height);

		layoutParams.width = dialogWidth;
		layoutParams.height = dialogHeight;

		thiz.webView.setLayoutParams(layoutParams);

        thiz.dialogView.setMinimumWidth(dialogWidth);
        thiz.dialogView.setMinimumHeight(dialogHeight);
    }
}
