/*
 * Shows a blocking progress dialog with a message and adds it to a FragmentManager under a fixed
 * tag, so it can later be found and dismissed by that tag. show builds the arguments and commits
 * the fragment, onCreateDialog builds a non-cancelable Material dialog from them, and onStart sets
 * a slow fade window animation. Back-key handling goes through a key listener, and onCancel
 * forwards to cancelListener when one is set.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.makeTag(ProgressDialogFragment.class.getSimpleName());

    public interface OnCancelListener {
        void onCancelRequested();
    }

    /**
     * Optional; onCancel calls it only when it is non-null.
     */
    public OnCancelListener cancelListener;

    /**
     * Returns true only when a fragment of this type was found under TAG and asked to dismiss;
     * dismissAllowingStateLoss lets this run even after state has been saved.
     */
    public static boolean dismissProgressDialog(FragmentManager fm) {
        final Fragment progressDialog = fm.findFragmentByTag(TAG);

        if (progressDialog instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) progressDialog).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * status is a string resource id; on an inactive context nothing is added and null is
     * returned. Dialogs made here are always marked cancellable for the back key.
     */
    public static ProgressDialogFragment show(Context context, FragmentManager fm, int status) {
        ProgressDialogFragment fragment = null;
        if (!UtilsCommon.isContextInactive(context)) {
            Bundle args = new Bundle();
            args.putString(Intent.EXTRA_TEXT, context.getString(status));
            args.putBoolean("EXTRA_CANCELLABLE", true);

            fragment = new ProgressDialogFragment();
            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, TAG);
            // Allows committing after state has been saved, at the cost of losing the transaction
            // if state is restored.
            ft.commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancelRequested();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();

        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.wait_progressbar, null, false);

        AppHelpers.tintProgressBar((ProgressBar) view.findViewById(android.R.id.progress));

        final Dialog progressDialog = new MaterialAlertDialogBuilder(context,
                R.style.Theme_Photo_Styled_Dialog_SlowShow)
                .setView(view)
                .create();

        Bundle args = getArguments();
        // Missing arguments count as cancellable.
        final boolean cancellable = (args == null || args.getBoolean("EXTRA_CANCELLABLE"));

        if (args != null) {
            String msg = args.getString(Intent.EXTRA_TEXT);
            // A missing or empty message keeps the layout's default text.
            if (msg != null && msg.length() > 0) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(msg);
            }
        }

        // support back key
        progressDialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
            @Override
            public boolean shouldConsumeBackKey() {
                // Claims the back key only for a non-cancellable dialog.
                return !cancellable;
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog itself is never cancelable by touch or by its own cancel handling; any
        // back-key response comes from the key listener above.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can return null, and the window can be null too; either case skips the
        // animation.
        final Dialog dialog = getDialog();

        // ensure fade animation enabled for ProgressDialog
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.fade_slow_animation);
            }
        }
    }
}
