/*
 * Offers the pro upgrade for neuro portraits in a dialog that shows two preview images.
 * showForLayout picks which two URLs to show, and showDialog passes them and an arrow flag through
 * the arguments, then shows the dialog under TAG. onCreateDialog rebuilds the view from those
 * arguments and loads the previews with Glide. onClick logs accept or skip, tries the purchase
 * flow on accept, and always dismisses the dialog.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.controls.tutorial.EffectsListHint;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.web.WebActionUriParser;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class NeuroProDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = UtilsCommon.getTag(NeuroProDialogFragment.class.getSimpleName());

    public NeuroProDialogFragment() {
    }

    public static boolean showForLayout(FragmentActivity activity, NeuroLayout layout) {
        // A draggable layout shows its preview and result with the arrow visible. Any other layout
        // shows its original and preview with no arrow.
        if (layout.isDraggable()) {
            return showDialog(activity, layout.previewUrl, layout.resultUrl, true);
        } else {
            return showDialog(activity, layout.originalUrl, layout.previewUrl, false);
        }
    }

    public static boolean showDialog(FragmentActivity activity, String url1, String url2, boolean arrow) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Returns false without logging anything when a dialog of this type is already attached
        // under TAG, so repeated calls never stack two dialogs.
        if (manager.findFragmentByTag(TAG) instanceof NeuroProDialogFragment) {
            return false;
        }

        String legacyId = "";
        // The "shown" event is logged here, before the dialog is added, so it is counted once per
        // successful call rather than on each recreation.
        AnalyticsEvent.onGoProBannerShown(activity, legacyId, "neuro_portraits");

        NeuroProDialogFragment dialog = new NeuroProDialogFragment();
        Bundle args = new Bundle();
        args.putString("img1", url1);
        args.putString("img2", url2);
        args.putBoolean("arrow", arrow);
        dialog.setArguments(args);
        Utils.showDialogFragment(manager, dialog, TAG);
        return true;
    }

    @Override public void onClick(View v) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        String legacyId = "";
        // button1 is the buy button. Every other click, which in practice means the underlined
        // button2, is logged as a skip.
        if (v.getId() == android.R.id.button1) {
            Context context = getContext();
            AnalyticsEvent.onGoProBannerAccept(context, legacyId, "neuro_portraits");
            if (!UtilsCommon.isDead(this)) {
                FragmentActivity activity = getActivity();
                // The purchase flow runs only when the host is a BaseActivity. For any other host
                // the click is logged and the dialog is dismissed without a purchase.
                if (activity instanceof BaseActivity) {
                    String name = "pro_combo";
                    String callback = null;
                    WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor processor = new WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor(this, callback, name);
                    String uri = Settings.getProAction(activity, "neuro_portraits");
                    // The configured pro action is dispatched first with a "callback:" prefix.
                    // buyPro is the fallback when no action is configured or when dispatchString
                    // returns false.
                    if (TextUtils.isEmpty(uri) || ! WebActionUriParser.dispatchString("callback:" + uri, processor)) {
                        processor.buyPro();
                    }
                }
            }
        } else {
            // Reached for clicks other than the buy button.
            AnalyticsEvent.onGoProBannerSkip(getContext(), legacyId, "neuro_portraits");
        }

        // Dismissing while allowing state loss lets the dialog close even if the click arrives
        // after the host's state has been saved.
        dismissAllowingStateLoss();
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments there are no URLs to show, so the dialog is dismissed and the base
        // dialog is returned to satisfy the framework.
        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        String img1 = args.getString("img1");
        String img2 = args.getString("img2");
        boolean arrow = args.getBoolean("arrow");
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.neuro_pro_dialog, null, false);
        view.findViewById(R.id.images_frame);

        ((TextView) view.findViewById(android.R.id.title)).setText(arrow ? R.string.neuro_portrait_subscribe_or_split : R.string.neuro_portrait_pro_effect);
        view.findViewById(R.id.arrow).setVisibility(arrow ? View.VISIBLE : View.GONE);

        view.findViewById(android.R.id.button1).setOnClickListener(this);
        TextView button2 = view.findViewById(android.R.id.button2);
        // Underlining makes button2 look like a text link next to the main buy button.
        button2.setPaintFlags(button2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button2.setOnClickListener(this);

        ImageView preview1Image = view.findViewById(R.id.preview_original);
        ImageView preview2Image = view.findViewById(R.id.preview_result);
        ProgressBar preview1Progress = view.findViewById(R.id.effects_list_hint_original_progress);
        ProgressBar preview2Progress = view.findViewById(R.id.effects_list_hint_result_progress);

        AppHelpers.tintProgressBar(preview1Progress);
        AppHelpers.tintProgressBar(preview2Progress);

        RequestManager manager = Glide.with(this);
        // A progress bar is shown and an image load starts only for a URL that is present. A null
        // URL leaves both its bar and its image untouched.
        if (img1 != null) {
            preview1Progress.setVisibility(View.VISIBLE);
            EffectsListHint.loadImage(manager, img1, preview1Image);
        }
        if (img2 != null) {
            preview2Progress.setVisibility(View.VISIBLE);
            EffectsListHint.loadImage(manager, img2, preview2Image);
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(view)
                .create();
        return dialog;
    }
}
