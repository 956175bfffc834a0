package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.workers.DumpUserPhotosWorker;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Asks the user, with the config's texts, to hand over photos. The positive button queues
 * DumpUserPhotosWorker for the configured count. Either answer is stored, so the dialog is offered
 * only while findExisting returns 0.
 */
public class DumpUserPhotosDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(DumpUserPhotosDialogFragment.class.getSimpleName());

    /**
     * The stored answer: 0 while the user has not answered yet.
     */
    public static int findExisting(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt("state", 0);
    }

    public static void setState(Context context, int state) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putInt("state", state).apply();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        Context context = getContext();
        if (which != DialogInterface.BUTTON_POSITIVE) {
            // Declined: stored so that the dialog is not shown again.
            setState(context, -1);
            return;
        }
        setState(context, 1);

        Data data = new Data.Builder().putInt("count", Settings.getDumpUserPhotosCount(context)).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DumpUserPhotosWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag(DumpUserPhotosWorker.TAG)
                .build();
        // Same unique name as the remove dialog's work, so the later request replaces a pending one.
        WorkManager.getInstance(context).enqueueUniqueWork("photostudio_dump_user_photos_unique_work_id",
                ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Settings.DumpUserPhotos.CustomTexts texts = Settings.getDumpUserPhotosCustomTexts(context);
        if (texts == null || !texts.isValid()) {
            // Nothing to ask with: the dialog closes itself, and a bare Dialog is returned because
            // one must be.
            dismissAllowingStateLoss();
            return new Dialog(context);
        }

        return new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setTitle(texts.title)
                .setMessage(texts.body1)
                .setPositiveButton(texts.buttonOk, this)
                .setNegativeButton(texts.buttonCancel, this)
                .create();
    }
}
