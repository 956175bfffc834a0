/*
 * Asks the user to confirm a sharing choice, offering OK and Cancel. positiveClickListener is a
 * plain field that must be set before the dialog is created. Because it is not saved state, a
 * dialog recreated by the system has it null, and OK then only closes the dialog. Null arguments
 * dismiss the dialog, even though none are read.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class NoneFixedDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(NoneFixedDialogFragment.class.getSimpleName());
    public DialogInterface.OnClickListener positiveClickListener;

    public NoneFixedDialogFragment() {
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.post_process_sharing_sure)
                .setMessage(R.string.post_process_sharing_none)
                .setPositiveButton(R.string.ok, positiveClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
        return dialog;
    }
}
