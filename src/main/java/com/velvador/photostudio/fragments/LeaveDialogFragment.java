/*
 * Confirmation dialog that asks whether to leave the current screen. show puts isText and
 * fromToolbar into the arguments, and onCreateDialog picks the message, and a title for text, from
 * isText. "Leave" navigates to the parent when opened from the toolbar and that succeeds, and
 * otherwise performs a root back press; "Stay" only closes the dialog.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class LeaveDialogFragment extends BaseDialogFragment {
    /**
     * The activity is cast to AppCompatActivity for its fragment manager; the dialog is shown
     * under the tag "leave_dialog".
     */
    public static LeaveDialogFragment show(Activity activity, boolean isText, boolean fromToolbar) {
        if (UtilsCommon.isActivityGone(activity)) {
            return null;
        }


        LeaveDialogFragment fragment = new LeaveDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("from_toolbar", fromToolbar);
        arguments.putBoolean("is_text", isText);

        fragment.setArguments(arguments);
        Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, "leave_dialog");

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args == null) {
            // Without arguments it dismisses and returns the base dialog.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // Missing keys read as false.
        boolean fromToolbar = args.getBoolean("from_toolbar");
        boolean isText = args.getBoolean("is_text");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
            .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
            .setMessage(isText ? R.string.mixes_comments_leave_message : R.string.constructor_close_alert)
            .setNegativeButton(R.string.mixes_comments_leave_leave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (UtilsCommon.isFragmentGone(LeaveDialogFragment.this)) {
                        return;
                    }

                    FragmentActivity activity = requireActivity();
                    // In an activity other than a BaseActivity, leaving does nothing beyond
                    // closing the dialog.
                    if (activity instanceof BaseActivity) {
                        BaseActivity ba = (BaseActivity) activity;

                        // Example: from the toolbar with navigateToParent returning true, that
                        // navigation is enough; if it returns false, or the dialog did not come
                        // from the toolbar, onRootBackPressed runs.
                        if (!fromToolbar || !ba.navigateToParent()) {
                            ba.onRootBackPressed();
                        }
                    }
                }
            })
            .setPositiveButton(R.string.mixes_comments_leave_stay, null);

        // Only the text version gets a title.
        if (isText) {
            builder.setTitle(R.string.mixes_comments_leave_title);
        }
        return builder.create();
    }
}
