/*
 * Shows a retained, non-cancelable alert saying a photo could not load, with a retry button and a
 * cancel button. Retry is handled by WebErrorRetryClickListener, which receives this fragment.
 * Cancel checks the optional "endpoint_cancel_url" argument; when it is non-empty, a background
 * thread runs WebComboBuilderUrlCheck with that URL. The cancel path then finishes the host
 * activity.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.utils.web.WebComboBuilderUrlCheck;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.WebErrorRetryClickListener;

public class WebErrorAlertDialog extends BaseDialogFragment {

    public final static String TAG = UtilsCommon.getLogTag(WebErrorAlertDialog.class.getSimpleName());

    public Callback callback;

    public interface Callback {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object, and its callback field, across
        // configuration changes.
        setRetainInstance(true);
        // Blocks back-key dismissal at the fragment level; the builder and outside-touch settings
        // below block the dialog's own cancel paths.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog rv = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.error_could_not_load_photo)
                .setPositiveButton(R.string.mixes_error_retry, new WebErrorRetryClickListener(WebErrorAlertDialog.this))
                .setNegativeButton(R.string.combo_max_steps_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UtilsCommon.isFragmentDead(WebErrorAlertDialog.this))
                            return;

                        Activity activity = getActivity();

                        // Without arguments, or without a cancel URL, cancel just finishes the
                        // activity.
                        Bundle args = getArguments();
                        if (args != null) {
                            String cancelUrl = args.getString("endpoint_cancel_url");

                            // Notify the cancel endpoint in the background
                            if (!TextUtils.isEmpty(cancelUrl))
                                new Thread(new WebComboBuilderUrlCheck(cancelUrl, null, activity),
                                        "VM-WebErrorAlrt").start();
                        }

                        // Finishing does not wait for the background thread, which holds the
                        // activity reference it was given.
                        activity.finish();
                    }
                })
                .setCancelable(false)
                .create();
        rv.setCanceledOnTouchOutside(false);
        return rv;
    }
}
