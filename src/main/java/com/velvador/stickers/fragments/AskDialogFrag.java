/*
 * Asks the user to confirm buying or installing a sticker group, optionally for one item
 * identified by a Uri. showAskDialog puts the buy flag, the Uri and the resolved message and
 * button texts into the fragment arguments, and onCreateDialog rebuilds the dialog from those
 * arguments alone. One shared click listener serves every button. On the positive button it either
 * buys through the hosting SticksCollection or installs its loaded group and logs an install
 * event, then reports true to the caller; the negative button reports false. When no listener was
 * set, no button does anything.
 */
package com.velvador.stickers.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velvador.photostudio.fragments.BaseDialogFragment;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.activity.SticksCollection;
import com.velvador.stickers.models.StickersGroup;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.UtilsCommon;

public class AskDialogFrag extends BaseDialogFragment {
    public static final int DEFAULT_CODE = 0;

    /**
     * Kept only in this field and not in the arguments, so a fragment rebuilt from saved state
     * starts with it null and every button branch is skipped.
     */
    public PositiveClickListener positiveClickListener;

    /**
     * Shared by the positive, negative and optional neutral buttons; which tells them apart, and
     * the neutral branch leaves the caller's listener uncalled.
     */
    public DialogInterface.OnClickListener buttonClickListener = (dialog, which) -> {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (positiveClickListener != null) {
                final Bundle arguments = getArguments();
                // The dialog is shown by a SticksCollection, which the buy and install branches
                // act on.
                final PositiveClickListener listener = positiveClickListener;
                final SticksCollection collection = (SticksCollection) requireActivity();
                // Null arguments or a missing "buy" key fall through to the install branch.
                if (arguments != null && arguments.getBoolean("buy")) {
                    Uri uri = getUri(arguments);
                    collection.buyStickerGroup(uri);
                } else {
                    Uri uri = getUri(arguments);
                    StickersGroup group = collection.stickersGroup;
                    // With no loaded group, nothing is installed or tracked, yet the listener
                    // below is still told true.
                    if (group == null) {
                        Log.wtf("SticksCollection", "loadStickerGroup NULL stickersGroup");
                    } else {
                        collection.installStickerGroup(group, uri);
                        String groupName = group.groupName;
                        IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(collection);
                        EventParams.Builder params = EventParams.builder();
                        params.putObject("groupName", groupName);
                        tracker.trackEvent(collection, "stickers_group_install_click", params.getParams());
                    }
                }
                // Reached after either the buy or the install branch, including the case where no
                // group was loaded.
                listener.onPositiveClick(true);
            }
        }

        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if (positiveClickListener != null) {
                getArguments();
            }
        }

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (positiveClickListener != null) {
                getArguments();
                positiveClickListener.onPositiveClick(false);
            }
        }
    };

    public static void showAskDialog(AppCompatActivity context,
                                     final boolean buy,
                                     final Uri uri,
                                     final PositiveClickListener positiveClickListener) {
        // A dead activity gets no dialog, so the caller's listener is never called.
        if (UtilsCommon.isActivityDead(context)) {
            return;
        }

        final Bundle arguments = new Bundle();
        arguments.putBoolean("buy", buy);
        // The Uri is stored only when present; getUri checks containsKey to tell the two cases
        // apart.
        if (uri != null) {
            arguments.putParcelable("uri", uri);
        }

        final String positiveText = context.getString(buy ? R.string.stickers_buy : R.string.stickers_install);

        final int resId;
        // Picks one of four messages from two flags: buy with a Uri gives
        // stickers_buy_ask_to_buy_one, and install without a Uri gives stickers_ask_to_load.
        if (uri != null) {
            resId = buy ? R.string.stickers_buy_ask_to_buy_one : R.string.stickers_ask_to_load_one;
        } else {
            resId = buy ? R.string.stickers_buy_ask_to_buy : R.string.stickers_ask_to_load;
        }

        final String message = context.getString(resId);

        arguments.putString("message", message);
        arguments.putString("positive_button", positiveText);

        AskDialogFrag fragment = new AskDialogFrag();
        fragment.positiveClickListener = positiveClickListener;
        fragment.setArguments(arguments);

        fragment.show(context.getSupportFragmentManager(), "AskDialogFrag");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String positiveText = getArguments() != null ? getArguments().getString("positive_button") : null;

        final String message = getArguments() != null ? getArguments().getString("message") : null;

        final String title = getArguments() != null ? getArguments().getString("title") : null;

        final String negativeText = getArguments() != null ? getArguments().getString("neutral_button") : null;

        final boolean neutralEnabled = getArguments() != null && getArguments().getBoolean("neutral_button_enabled", false);

        // Any value read above is null when the fragment has no arguments.
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext(),
                R.style.Theme_Stckr_Dialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, buttonClickListener)
                .setNegativeButton(R.string.stickers_dialog_cancel, buttonClickListener);
        // The neutral button exists only when "neutral_button" text was supplied.
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNeutralButton(negativeText, buttonClickListener);
        }
        AlertDialog dialog = builder.create();
        // The neutral button is disabled unless "neutral_button_enabled" is true; the null check
        // covers the case where the dialog has not produced the button.
        if (!TextUtils.isEmpty(negativeText) && !neutralEnabled) {
            if (dialog instanceof AlertDialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                if (button != null) {
                    button.setEnabled(false);
                }
            }
        }
        return dialog;
    }

    /**
     * Returns null for null extras or a missing "uri" key; otherwise returns the stored
     * Parcelable.
     */
    public static Uri getUri(Bundle extras) {
        if (extras == null) {
            return null;
        }

        if (!extras.containsKey("uri")) {
            return null;
        }

        return extras.getParcelable("uri");
    }

    public interface PositiveClickListener {
        /** The user's answer: true for the positive button, false for the negative one. */
        void onPositiveClick(boolean positive);
    }
}
