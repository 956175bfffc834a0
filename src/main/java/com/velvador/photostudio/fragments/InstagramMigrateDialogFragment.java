/*
 * Dialog that either asks a user logged in via Instagram to log in another way, or confirms a data
 * transfer after merging into Facebook or Google. The Type goes into the arguments as an ordinal,
 * is restored in onCreateDialog, and picks the text and buttons; the dialog can't be cancelled and
 * swallows key events. Clicks go to onClick, which serves three kinds of listener. A
 * MigrateDialogCallback drives its CompositionLoginFragment directly, another Callback gets
 * success or cancel for the merge types, and otherwise the Instagram prompt's positive button
 * starts the login activity. The static lastShownMillis holds the hour-long pause that
 * showIfNeeded keeps after "Not now".
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.models.SocialProvider;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.MigrateDialogCallback;

public class InstagramMigrateDialogFragment extends BaseDialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public static final String TAG = UtilsCommon.getTag(InstagramMigrateDialogFragment.class.getSimpleName());

    /**
     * Told the outcome of a merge dialog. A MigrateDialogCallback is instead handled in onClick
     * through its fragment.
     */
    public interface Callback {
        /**
         * The throwable is always null in this file's calls.
         */
        void onMigrateSuccess(SocialProvider provider, Throwable t);

        void onMigrateCancel(SocialProvider provider);
    }

    /**
     * Stored by ordinal in the arguments, so reordering the constants changes what saved arguments
     * mean.
     */
    public enum Type {
        LOGGED_IN_IG,
        MERGE_FB,
        MERGE_GOOGLE
    }

    /**
     * Set only by show and not kept in the arguments, so a recreated fragment has null here and
     * onClick falls to its last branch.
     */
    public Callback callback;
    public Type type;

    /**
     * Static, so shared by every instance; it starts at 0, which lets the first check pass, and
     * only "Not now" sets it.
     */
    public static long lastShownMillis;

    /**
     * Three conditions: an Instagram login, no dialog already shown under TAG, and more than an
     * hour since "Not now". For example, "Not now" at 10:00 blocks calls until just after 11:00.
     */
    public static void showIfNeeded(FragmentActivity activity) {
        if (UtilsCommon.isActivityGone(activity)) {
            return;
        }

        // Only for users logged in via Instagram, at most once an hour
        SocialProvider socialProvider = UserToken.getSocialProvider(activity);
        if (SocialProvider.Instagram.equals(socialProvider)
                && findExisting(activity) == null
                && System.currentTimeMillis() - lastShownMillis > DateUtils.HOUR_IN_MILLIS) {
            show(activity, Type.LOGGED_IN_IG, null);
        }
    }

    /**
     * Looks the dialog up by TAG; anything else under that tag counts as absent.
     */
    public static InstagramMigrateDialogFragment findExisting(FragmentActivity activity) {
        if (UtilsCommon.isActivityGone(activity)) {
            return null;
        }

        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        return existing instanceof InstagramMigrateDialogFragment ? (InstagramMigrateDialogFragment) existing : null;
    }

    /**
     * Returns null without showing anything if the activity is gone.
     */
    public static InstagramMigrateDialogFragment show(FragmentActivity activity, Type type, Callback callback) {
        if (UtilsCommon.isActivityGone(activity)) {
            return null;
        }

        InstagramMigrateDialogFragment fragment = new InstagramMigrateDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("type", type.ordinal());

        fragment.setArguments(arguments);
        if (callback != null) {
            fragment.callback = callback;
        }

        Utils.showDialogFragment(activity.getSupportFragmentManager(), fragment, TAG);

        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentGone(InstagramMigrateDialogFragment.this)) {
            return;
        }

        Activity activity = requireActivity();

        if (type == Type.LOGGED_IN_IG && which == DialogInterface.BUTTON_NEGATIVE) {
            // "Not now": don't show the dialog again for an hour
            lastShownMillis = System.currentTimeMillis();
        }

        // Acts on the login fragment only while that fragment is still attached.
        if (callback instanceof MigrateDialogCallback) {
            MigrateDialogCallback callback = (MigrateDialogCallback) this.callback;
            CompositionLoginFragment fragment = callback.fragment;

            if (!UtilsCommon.isFragmentGone(fragment)) {
                String msg = "MigrateDialogCallback type=" + type + "; which button =" + which;
                switch (type) {
                    case LOGGED_IN_IG:
                        // Positive switches the login fragment into migrate mode and redraws its
                        // texts; negative treats the Instagram login as a success.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            fragment.mFrom = CompositionLoginActivity.From.Migrate;
                            fragment.mIsMigrateIg = true;
                            fragment.bindLoginTexts(fragment.requireView());
                            fragment.setLoadingState(false);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            fragment.onLoginSuccess(SocialProvider.Instagram);
                        }
                        break;
                    case MERGE_FB:
                    case MERGE_GOOGLE:
                        // The merge dialogs have only a positive button, which completes the
                        // pending login.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            fragment.onLoginSuccess(fragment.mPendingNotifySuccess);
                        }
                        break;
                }
            }
        } else if (callback != null && type != Type.LOGGED_IN_IG) {
            // Any type here is a merge type, so only Facebook or Google can result.
            SocialProvider provider = type == Type.MERGE_FB ? SocialProvider.Facebook : SocialProvider.Google;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                callback.onMigrateSuccess(provider, null);
            } else {
                callback.onMigrateCancel(provider);
            }
        } else if (type == Type.LOGGED_IN_IG && which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = CompositionLoginActivity.createLoginIntentWithMigration(activity,
                    CompositionLoginActivity.From.Migrate, -1L, false, true);
            activity.startActivity(intent);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            int tempType = args.getInt("type", -1);

            // Example: a missing key gives -1, which fails the check.
            if (tempType >= 0 && tempType < Type.values().length) {
                type = Type.values()[tempType];
            } else {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
        } else {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(requireActivity());

        View view = inflater.inflate(R.layout.dialog_migrate_ig_to_fb, null, false);

        TextView title = view.findViewById(android.R.id.title);
        TextView message = view.findViewById(android.R.id.message);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_FbShare)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        super.onKey(dialog, keyCode, event);

                        // Consume all key events
                        return true;
                    }
                })
                .setView(view);

        switch (type) {
            case LOGGED_IN_IG:
                title.setText(R.string.migrate_ig_to_fb_dialog1_title);
                message.setText(R.string.migrate_ig_to_fb_dialog1_message);
                builder.setPositiveButton(R.string.migrate_ig_to_fb_dialog1_login_via_fb, this)
                        .setNegativeButton(R.string.migrate_ig_to_fb_dialog1_not_now, this);
                break;
            case MERGE_FB:
            case MERGE_GOOGLE:
                title.setVisibility(View.GONE);
                // The provider name goes into the message as is.
                String via = type == Type.MERGE_FB ? "Facebook" : "Google";
                message.setText(getString(R.string.migrate_ig_to_fb_dialog6_transferring_data, via));
                builder.setPositiveButton(R.string.ok, this);
                break;
        }

        builder.setCancelable(false);

        Dialog dialog = builder.create();
        // Touches outside are blocked as well, so only a button closes the dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
