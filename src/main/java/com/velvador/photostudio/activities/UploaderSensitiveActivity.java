/*
 * Serves as the base for screens that follow one upload session and react to its sticky
 * UploaderError events. onCreate sets sessionId from saved state or the intent, or a fresh random
 * id, and onSaveInstanceState keeps it. handle ignores errors from other sessions and tries the
 * server-error dialog first. onError is the dialog's callback, and both paths close only
 * CropNRotateActivity.
 */
package com.velvador.photostudio.activities;

import android.os.Bundle;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.UploaderError;
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UploaderSensitiveActivity extends ToolbarActivity implements ProcessingServerErrorDialogFragment.ErrorFinalizer {

    /**
     * -1 until onCreate assigns a real id; errors arriving before then match only a session id of
     * -1.
     */
    public double sessionId = -1;

    public double getSessionId() {
        return sessionId;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(UploaderError e) {
        // Errors for other sessions are left sticky so the screen that owns them can still receive
        // them.
        if (e.sessionId != sessionId) return;

        EventBus.getDefault().removeStickyEvent(UploaderError.class);
        // If the server error dialog is not shown, the error goes to AppHelpers.showError. Only
        // CropNRotateActivity closes, and other subclasses stay open.
        if (!ProcessingServerErrorDialogFragment.showServerErrorDialog(this, e.error, this)) {
            AppHelpers.showError(UploaderSensitiveActivity.this, "UploadReceiver", e.error);
            if (!UtilsCommon.isFinishingOrDestroyed(UploaderSensitiveActivity.this)) {
                if (this instanceof CropNRotateActivity) {
                    finish();
                }
            }
        }
    }

    /**
     * Replaces the tracked session, so errors for the previous id are ignored from here on.
     */
    public double newSessionId() {
        sessionId = BaseEvent.nextRandom();
        return sessionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A restored id takes priority over the intent, so the screen keeps following the same
            // session after recreation.
            sessionId = savedInstanceState.getDouble("session_id");
        } else {
            sessionId = getIntent().getDoubleExtra("session_id", BaseEvent.nextRandom());
        }
        // Registers this activity with the server-error dialog as its ErrorFinalizer, so onError
        // below is called when that dialog finishes.
        ProcessingServerErrorDialogFragment.setFinalizer(this, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
    }

    /**
     * Called by the server-error dialog; only CropNRotateActivity closes, and only while it is not
     * already finishing or destroyed.
     */
    @Override
    public void onError(Throwable error) {
        if (!UtilsCommon.isFinishingOrDestroyed(this)) {
            if (this instanceof CropNRotateActivity) {
                finish();
            }
        }
    }

}
