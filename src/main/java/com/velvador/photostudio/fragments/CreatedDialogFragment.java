/*
 * Shows a dialog after a composition has been published, offering to open the user's profile, to
 * close, or in some cases to share a link to one fixed app. The static helper stores the
 * composition in the fragment arguments, and onCreateDialog reads it back into the composition
 * field. onCreateDialog also decides shareType, builds either the share layout or a plain message,
 * and routes both buttons to onClick. onClick and the share button read composition and shareType,
 * so they depend on onCreateDialog having run first.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.events.ShowCreatedComboEvent;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CreatedDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = UtilsCommon.getTag(CreatedDialogFragment.class.getSimpleName());
    /**
     * Argument key under which showCreatedDialog stores the parcelable composition and
     * onCreateDialog reads it back.
     */
    private static final String CREATED_MIX = "created_mix";
    /**
     * Filled from the arguments in onCreateDialog. onClick and the share button read its id for
     * analytics.
     */
    public CompositionModel composition;
    /**
     * Set once per dialog creation, to "fb" when a usable share intent was built and "default"
     * otherwise. Every analytics call in this class uses it.
     */
    public String shareType;

    /**
     * Returns null and shows nothing when the activity is finishing or destroyed. The activity
     * must be an AppCompatActivity, because the cast below throws otherwise.
     */
    public static CreatedDialogFragment showCreatedDialog(Activity activity, CompositionModel composition) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return null;
        }
        CreatedDialogFragment fragment = new CreatedDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(CREATED_MIX, composition);
        fragment.setArguments(args);
        Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, "created_dialog");
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click can arrive after the fragment is detached. The guard returns early so that
        // requireActivity does not throw.
        if (UtilsCommon.isFragmentInvalid(this)) {
            return;
        }
        FragmentActivity activity = requireActivity();
        switch (which) {
            // Posting a sticky event lets a subscriber that registers later, such as a screen
            // opened next, still receive the request to show the created composition.
            case DialogInterface.BUTTON_POSITIVE:
                // show created composition in feed
                EventBus.getDefault()
                        .postSticky(new ShowCreatedComboEvent());

                AnalyticsEvent.logShareDialogDone(activity, composition.id, "show_in_feed", shareType);

                // open profile
                AnalyticsEvent.logOpenProfile(activity, true, 0, "other", null);
                UserProfileActivity.openProfileFromTabs(activity, activity, null, null);
                break;
            // Only the close choice is logged here. The dialog's button dismisses the dialog by
            // itself, and any other button value does nothing.
            case DialogInterface.BUTTON_NEUTRAL:
                AnalyticsEvent.logShareDialogDone(activity, composition.id, "close", shareType);
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without a composition there is nothing to show. The fragment dismisses itself but still
        // returns a default dialog, because this method must not return null.
        if (args == null || !args.containsKey(CREATED_MIX)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        composition = args.getParcelable(CREATED_MIX);

        // getParcelable can still yield null even though the key is present, so this second check
        // uses the same fallback.
        if (composition == null) { // double-check
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        Context context = requireContext();
        FragmentActivity activity = requireActivity();
        Intent shareIntent = null;
        String shareUrl = composition.docShareUrl;

        // The share option is offered only when the composition has a share URL and the settings
        // flag is on; otherwise shareIntent stays null.
        if (!TextUtils.isEmpty(shareUrl) && Settings.isShowTagsOnShare(context)) {
            try {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.katana");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Throwing here sends the case of no installed handler into the same catch block
                // as real failures. There it is reported and the intent is dropped, so the plain
                // dialog is used.
                if (!Utils.hasActivityHandler(context, shareIntent)) {
                    throw new IllegalArgumentException();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(e, context);
                shareIntent = null;
            }
        }

        // Example: a URL is present, the setting is on and a handler exists, so shareType is "fb"
        // and the custom layout follows. If any of these is missing, it is "default".
        shareType = shareIntent != null ? "fb" : "default";

        MaterialAlertDialogBuilder builder;

        if (shareIntent != null) {
            // The lambda below needs an effectively final copy, because shareIntent is reassigned
            // above.
            final Intent finalShareIntent = shareIntent;

            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share_combo_to_fb, null, false);

            TextView tips = view.findViewById(R.id.textShareToFb);
            // Joins the app-named "published" text and the share hint with one space. Locale.US
            // keeps the formatting independent of the device locale.
            tips.setText(String.format(Locale.US, "%s %s", Utils.getStringWithAppName(getResources(), R.string.mixes_mix_published_new), context.getString(R.string.mixes_share_to_fb_text)));

            View shareToFb = view.findViewById(R.id.btnShareToFb);
            // The share button logs the event, starts the share intent and dismisses the dialog.
            // If starting fails, the error is reported and the dialog stays open.
            shareToFb.setOnClickListener(v -> {
                if (UtilsCommon.isFragmentInvalid(this)) {
                    return;
                }
                try {
                    AnalyticsEvent.logShareDialogDone(context, composition.id, "facebook", shareType);
                    startActivity(finalShareIntent);
                    dismissAllowingStateLoss();
                } catch (Throwable e) {
                    AnalyticsUtils.reportException(e, context);
                    e.printStackTrace();
                }
            });

            builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_FbShare)
                    .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                    .setView(view);
        } else {
            builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(Utils.getStringWithAppName(getResources(), R.string.mixes_mix_published_new));
        }

        // Both layouts get the same two buttons with this fragment as their listener, so onClick
        // handles both variants.
        builder
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setPositiveButton(R.string.mixes_mix_published_see_post_new, this)
                .setNeutralButton(R.string.mixes_mix_published_close, this);

        // savedInstanceState is null only on first creation, so recreating the dialog, for example
        // on rotation, does not log a second "shown" event.
        if (savedInstanceState == null) {
            AnalyticsEvent.logShareDialogShown(context, composition.id, shareType);
        }

        return builder.create();
    }
}
