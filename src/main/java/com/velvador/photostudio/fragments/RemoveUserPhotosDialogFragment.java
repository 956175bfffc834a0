/*
 * Asks the user to confirm removing their photos and, on confirmation, schedules
 * DumpUserPhotosWorker. The dialog texts come from settings when they are valid, otherwise from
 * resources. If the texts are still not valid, the fragment dismisses itself. The positive button
 * writes state 2 through DumpUserPhotosDialogFragment.setState and then enqueues unique work that
 * needs a network connection.
 */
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

import java.util.HashMap;

public class RemoveUserPhotosDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(DumpUserPhotosDialogFragment.class.getSimpleName());

    /**
     * The resource fallback is not checked again here, so callers must still test isValid(), as
     * onCreateDialog does.
     */
    public static Settings.DumpUserPhotos.RemoveCustomTexts getRemoveCustomTexts(Context context) {
        Settings.DumpUserPhotos.RemoveCustomTexts removeCustomTexts =
                Settings.getRemoveUserPhotosCustomTexts(context);
        if (removeCustomTexts == null || !removeCustomTexts.isValid()) {
            removeCustomTexts = Settings.DumpUserPhotos.RemoveCustomTexts.fromRes(context);
        }

        return removeCustomTexts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        Context context = getContext();
        // The state is saved before the work is queued, so it is already set when the worker
        // starts.
        DumpUserPhotosDialogFragment.setState(context, 2);

        HashMap<String, Object> map = new HashMap<>();
        // The worker receives its input as the "count" key with the value -1.
        map.put("count", -1);
        Data data = new Data(map);
        Data.toByteArrayInternal(data);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DumpUserPhotosWorker.class);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // The request stays queued until a network connection is available.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        builder.setConstraints(constraints);
        builder.setInputData(data);
        // Tagging with DumpUserPhotosWorker.TAG lets this work be looked up or cancelled by tag as
        // well as by its unique name.
        OneTimeWorkRequest request = builder.addTag(DumpUserPhotosWorker.TAG).build();
        // unique work: a new request replaces a pending one
        WorkManager.getInstance(context).enqueueUniqueWork("photostudio_dump_user_photos_unique_work_id", ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Settings.DumpUserPhotos.RemoveCustomTexts texts = getRemoveCustomTexts(context);
        // onClick is attached only to the positive button, so it never checks which. The negative
        // button's null listener just closes the dialog.
        if (texts.isValid()) {
            final String title = texts.title;
            final String body1 = texts.body1;
            final String buttonOk = texts.buttonOk;
            final String buttonCancel = texts.buttonCancel;

            return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(title)
                    .setMessage(body1)
                    .setPositiveButton(buttonOk, this)
                    .setNegativeButton(buttonCancel, null)
                    .create();
        } else {
            // onCreateDialog must still return a dialog, so an empty one is returned while the
            // dismiss takes effect.
            dismissAllowingStateLoss();
        }
        return new Dialog(context);
    }

}
