/*
 * Shows a server-configured alert as a Material dialog: showDialog packs the Alert, LinkModel,
 * button-style flag and an optional message argument into fragment arguments, and onCreateDialog
 * reads them back to fill a custom layout with title, message, an optional image loaded by Glide,
 * and buttons. Button clicks come back through onClick, where only the positive button can open
 * the link model. The button style chosen at creation also decides whether onPause closes the
 * dialog.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.config.Alert;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.models.config.Preview;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Locale;

import unnamed.ButtonColorShowListener;
import unnamed.PositiveClickListener;

/**
 * Acts as its own DialogInterface.OnClickListener for the builder's positive and negative buttons.
 */
public class ConfigAlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.makeTag(ConfigAlertDialogFragment.class.getSimpleName());

    /**
     * True when the positive button is the layout's own button1 rather than the dialog builder's
     * button; read from arguments in onCreateDialog.
     */
    public boolean customBtnStyle;

    public Alert alert;
    public LinkModel linkModel;

    /**
     * Returns false without adding anything when a ConfigAlertDialogFragment is already registered
     * under TAG, so repeated calls show at most one such dialog; otherwise adds it and returns
     * true.
     */
    public static boolean showDialog(FragmentActivity activity, Alert alert, LinkModel linkModel,
            boolean customBtnStyle, String messageFormatArgument) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment alertFragment = fragmentManager.findFragmentByTag(TAG);
        if (alertFragment instanceof ConfigAlertDialogFragment) {
            return false;
        }

        Fragment fragment = new ConfigAlertDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(Alert.TAG, alert);
        args.putParcelable(LinkModel.TAG, linkModel);
        args.putBoolean("custom_btn_style", customBtnStyle);
        args.putString("message_format_argument", messageFormatArgument);
        fragment.setArguments(args);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(fragment, TAG);
        // Committing with state loss lets the dialog be added even after the activity has saved
        // its state.
        ft.commitAllowingStateLoss();

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments or an Alert the code skips to the end, dismisses itself and returns
        // the base dialog.
        Bundle args = getArguments();
        if (null != args) {
            alert = args.getParcelable(Alert.TAG);
            if (null != alert) {
                linkModel = args.getParcelable(LinkModel.TAG);
                customBtnStyle = args.getBoolean("custom_btn_style");
                String messageFormatArgument = args.getString("message_format_argument");

                // The view is inflated with no parent because the dialog builder attaches it
                // through setView.
                Context context = getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.config_alert_dialog, null, false);

                ImageView imageView = view.findViewById(android.R.id.icon);
                TextView title = view.findViewById(android.R.id.title);
                TextView message = view.findViewById(android.R.id.text1);

                title.setText(LocalizedString.getLocalized(context, alert.title));
                String messageText = LocalizedString.getLocalized(context, alert.message);
                // The message is a format string only when an argument was passed, formatted with
                // Locale.US; for example "Saved %s" with "3" becomes "Saved 3".
                message.setText(null == messageFormatArgument ? messageText
                        : String.format(Locale.US, messageText, messageFormatArgument));

                // The image is shown only when the alert has an image with a non-empty url;
                // otherwise the icon view is hidden and no load starts.
                boolean imageVisible = null != alert.image && !TextUtils.isEmpty(alert.image.url);
                if (!imageVisible) {
                    imageView.setVisibility(View.GONE);
                } else {
                    final ProgressBar progressBar = view.findViewById(android.R.id.progress);
                    AppHelpers.setProgressBarColor(progressBar, ContextCompat.getColor(progressBar.getContext(), R.color.gray));
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // A url that cannot be parsed goes to Glide through Utils.parseUriOrNull, and
                    // a failed load shows image_error_placeholder.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(this)
                            .load(Utils.parseUriOrNull(alert.image.url))
                            .error(R.drawable.image_error_placeholder);

                    Preview.Size size = alert.image.size;
                    // A valid configured size is taken as dp, converted to pixels, and used both
                    // for the view's layout size and as Glide's override, so the decoded image
                    // matches the view.
                    if (null != size && size.isValid()) {
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.width = UtilsCommon.dpToPx(size.width);
                        params.height = UtilsCommon.dpToPx(size.height);
                        requestBuilder.override(params.width, params.height);
                        imageView.setLayoutParams(params);
                    }
                    // Both callbacks hide the spinner unless UtilsCommon.isDead reports the
                    // fragment, and both return false so Glide still puts the result or the error
                    // placeholder into the view.
                    requestBuilder.listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(@Nullable final GlideException pGlideException, final Object pItem, final Target pTarget, final boolean pIsFirstResource) {
                            if (!UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull final Object pResource, final Object pModel, final Target pTarget, @NonNull final DataSource pDataSource, final boolean pIsFirstResource) {
                            Drawable resource = (Drawable)pResource;
                            if (!UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
                }

                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog).setView(view);

                // In custom style the layout's button1 carries the OK label and a
                // PositiveClickListener; otherwise the builder adds a standard positive button
                // wired to onClick.
                if (customBtnStyle) {
                    Button button = view.findViewById(android.R.id.button1);
                    button.setText(LocalizedString.getLocalized(context, alert.buttonOk));
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new PositiveClickListener(this));
                } else {
                    alertBuilder.setPositiveButton(LocalizedString.getLocalized(context, alert.buttonOk), this);
                }
                // A negative button exists only when the alert defines a cancel label.
                if (null != alert.buttonCancel) {
                    alertBuilder.setNegativeButton(LocalizedString.getLocalized(context, alert.buttonCancel), this);
                }

                // Either color may be null when absent or not parseable, and the show listener is
                // installed only if at least one is present, since button views exist only once
                // the dialog is shown.
                Integer okColor = UtilsCommon.parseColor(alert.buttonOkTextColor);
                Integer cancelColor = UtilsCommon.parseColor(alert.buttonCancelTextColor);

                AlertDialog alertDialog = alertBuilder.create();

                if (okColor != null || cancelColor != null) {
                    alertDialog.setOnShowListener(new ButtonColorShowListener(this, okColor, alertDialog, cancelColor));
                }

                return alertDialog;
            }
        }

        dismissAllowingStateLoss();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Builder-style dialogs are dismissed whenever the fragment pauses; custom-style dialogs
        // stay and survive a pause.
        if (!customBtnStyle) {
            dismissAllowingStateLoss();
        }
        super.onPause();
    }

    /**
     * Ignored once UtilsCommon.isDead reports the fragment; the negative button only closes the
     * dialog, and the positive button calls the link model only when a link model, an alert and a
     * cancel label are all present.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (null != linkModel && null != alert && null != alert.buttonCancel) {
                linkModel.onClick((BaseActivity) getActivity(), null, true);
            }
        }
    }

}
