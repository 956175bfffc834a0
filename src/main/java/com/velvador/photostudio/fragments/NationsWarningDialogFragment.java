/*
 * Shows a warning dialog when both a settings flag and a stored "show_nations_warning" preference
 * allow it, and reports what the user does to analytics. showIfNeeded checks both gates and logs
 * the show event. It packs the uid and the dismiss-on-pause flag into the arguments and adds the
 * fragment without a container. onCreateDialog reads those arguments back into the uid and
 * dismissOnPause fields, which the click handler, the switch listener, the back-key listener and
 * onPause then use. Button clicks and cancellation are passed on to the Callback, which is kept
 * only in a field.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.StringUtils;

public class NationsWarningDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = UtilsCommon.getTag(NationsWarningDialogFragment.class.getSimpleName());

    public String uid;
    public boolean dismissOnPause;

    /**
     * Set only by showIfNeeded and not stored in the arguments, so a fragment the system recreates
     * has a null callback; both uses check for null.
     */
    public Callback callback;

    /**
     * Returns false without showing anything when either the settings flag or the stored
     * preference turns the warning off. Otherwise it returns true once the add transaction is
     * committed, though the dialog itself appears only after the commit runs asynchronously.
     */
    public static boolean showIfNeeded(FragmentActivity activity, long uid, boolean dismissOnPause,
                                       Callback callback) {
        if (!Settings.isShowNationsWarning(activity)) {
            return false;
        }

        // The preference defaults to true, so the warning keeps appearing until the dialog's
        // switch has been checked.
        if (!activity.getSharedPreferences(PermissionHelper.tag, Context.MODE_PRIVATE)
                .getBoolean("show_nations_warning", true)) {
            return false;
        }

        // The uid travels as a long in the arguments and as a string in analytics, e.g. 42 becomes
        // "42".
        final String uidString = Long.toString(uid);
        AnalyticsWrapper.getAnalyticManager(activity).sendEvent("warning_dialog_shown",
                StringUtils.buildParams("id", uidString, "type", "un").getParams(), false);

        final NationsWarningDialogFragment fragment = new NationsWarningDialogFragment();

        final Bundle args = new Bundle();
        args.putLong(Intent.EXTRA_UID, uid);
        args.putBoolean("dismiss_on_pause", dismissOnPause);

        fragment.setArguments(args);
        fragment.callback = callback;

        final FragmentManager fm = activity.getSupportFragmentManager();

        final FragmentTransaction transaction = fm.beginTransaction();
        // Adds the dialog without a container view
        transaction.add(fragment, TAG);
        // Committing while allowing state loss avoids an exception when the activity has already
        // saved its state; the added dialog may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();

        return true;
    }

    /**
     * Reached when the dialog is cancelled rather than closed by a button; touches outside cannot
     * cancel it, because onCreateDialog turns that off.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (callback != null) {
            callback.onCancelled();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Guards requireContext below, which throws once the fragment is detached.
        if (UtilsCommon.isFragmentDetached(this)) {
            return;
        }

        final boolean isPositive = (which == DialogInterface.BUTTON_POSITIVE);
        // Any button other than positive is logged as "back".
        AnalyticsEvent.logWarningDialogDone(requireContext(), "un", uid, (isPositive ? "proceed" : "back"));

        // Only the two dialog buttons dismiss the fragment, but the callback below receives
        // whatever button id arrived.
        if ((which == DialogInterface.BUTTON_NEGATIVE) || (which == DialogInterface.BUTTON_POSITIVE)) {
            dismissAllowingStateLoss();
        }

        if (callback != null) {
            callback.onButtonClicked(which);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.nations_warning_dialog, null, false);

        Bundle args = getArguments();

        // Without arguments or a stored uid the value falls back to -1, giving the string "-1".
        long uidValue = (args != null) ? args.getLong(Intent.EXTRA_UID, -1) : -1;
        uid = Long.toString(uidValue);
        dismissOnPause = ((args != null) && args.getBoolean("dismiss_on_pause"));

        SwitchCompat aSwitch = view.findViewById(R.id.nations_warning_switch);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (UtilsCommon.isFragmentDetached(NationsWarningDialogFragment.this)) {
                    return;
                }

                Context context = requireContext();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                // Each toggle, on or off, is logged before the preference is written.
                EventParams.Builder builder = StringUtils.buildParams("id", uid, "type", "un");
                builder.add("state", isChecked ? "on" : "off");
                builder.add("switch_name", "dont_ask");
                manager.sendEvent("warning_dialog_switch", builder.getParams(), false);

                // A checked "don't ask" switch disables the warning
                context.getSharedPreferences(PermissionHelper.tag, Context.MODE_PRIVATE).edit()
                        .putBoolean("show_nations_warning", !isChecked).apply();
            }
        });

        Dialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                    @Override
                    public boolean shouldSkipAnalytics() {
                        if (UtilsCommon.isFragmentDetached(NationsWarningDialogFragment.this)) {
                            return false;
                        }

                        AnalyticsEvent.logWarningDialogDone(requireContext(), "un", uid, "back_button");

                        return true;
                    }
                }).setTitle(R.string.nations_warning_title).setView(view)
                .setPositiveButton(R.string.nations_proceed, this)
                .setNegativeButton(R.string.nations_abort, this).create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onPause() {
        // When requested, the dialog closes as soon as the host pauses, with state loss allowed
        // since pausing can come before state is saved.
        if (dismissOnPause) {
            dismissAllowingStateLoss();
        }

        super.onPause();
    }

    /**
     * onButtonClicked receives the DialogInterface button constant, e.g. BUTTON_POSITIVE for
     * proceed; onCancelled follows a cancel instead of a button.
     */
    public interface Callback {
        void onButtonClicked(int buttonId);

        void onCancelled();
    }

}
