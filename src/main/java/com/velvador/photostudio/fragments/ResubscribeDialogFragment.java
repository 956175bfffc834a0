/*
 * Offers to renew a subscription, using the SKU and token stored in SubscriptionState. show() adds
 * the fragment, and onCreateDialog loads sku and token into fields that onClick later reads. Both
 * buttons report the choice to analytics and dismiss the dialog, and only the positive button
 * starts the purchase flow. The dialog is built only when the resubscribe texts are valid and a
 * SKU exists.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.models.SubscriptionState;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.ResubscribeShowListener;

public class ResubscribeDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(ResubscribeDialogFragment.class.getSimpleName());
    public static boolean shown;
    public String token;
    public String sku;

    public static boolean show(@NonNull FragmentActivity activity) {
        ResubscribeDialogFragment dialog = new ResubscribeDialogFragment();
        dialog.setArguments(new Bundle());
        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);

        // Returns true in every case, whatever happens inside Utils.showDialogFragment.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        // The purchase call needs a BaseActivity, so other hosts get no analytics and no dismiss
        // from here.
        if (UtilsCommon.isDead(this) || !(activity instanceof BaseActivity)) {
            return;
        }

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A failure in the purchase flow is printed, and the choice is still logged and the
            // dialog dismissed.
            try {
                ((BaseActivity) activity).upgradeSubscription(sku, null, "resubscribe-dialog");
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        // The accepted flag is true only for the positive button.
        AnalyticsEvent.dispatchResubscribeDone(activity, which == DialogInterface.BUTTON_POSITIVE, sku, token);
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

        // These fields are filled before any button exists, so onClick always sees the values of
        // the current creation.
        token = SubscriptionState.getToken(context);
        sku = SubscriptionState.getSku(context);

        // savedInstanceState is non-null when the dialog is recreated, for example after a
        // rotation, so "shown" is logged once per display.
        if (savedInstanceState == null) {
            AnalyticsEvent.dispatchResubscribeShown(context, sku, token);
        }

        Settings.ResubscribeTexts texts = Settings.getResubscribeTexts(context);
        // With no usable texts or an empty SKU there is nothing to offer, so the base dialog is
        // returned while dismissal is pending.
        if (texts == null || !texts.isValid() || TextUtils.isEmpty(sku)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // Cancelling is disabled, so closing the dialog goes through one of the two buttons and
        // therefore through onClick and its analytics event.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setMessage(texts.resubscribeRestoreMessage)
                .setPositiveButton(texts.resubscribeAccept, this)
                .setNegativeButton(texts.resubscribeDecline, this)
                .create();
        dialog.setOnShowListener(new ResubscribeShowListener(this, dialog));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
