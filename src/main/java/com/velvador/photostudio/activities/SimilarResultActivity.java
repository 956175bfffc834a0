/*
 * Shows the similar-result screen for one processing session and follows that session's events.
 * onCreate takes the session id, template and models from the intent, or from saved state. It then
 * shows a sticky ProcessingSimilarResultEvent, or on recreation restarts retouch processing when
 * nothing is running. Both handle methods drop events whose sessionId differs from mSessionId. An
 * error that arrives while paused is stored and replayed in onResume. finish, onStop and onDestroy
 * each call releaseSession, and it stops the session on the server at most once, only while
 * finishing and only if no result for this session arrived.
 */
package com.velvador.photostudio.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingSimilarResultEvent;
import com.velvador.photostudio.fragments.SimilarResultFragment;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimilarResultActivity extends ToolbarActivity {

    public static final String LOG_TAG = UtilsCommon.getTag(SimilarResultActivity.class.getSimpleName());

    @State
    public double mSessionId;

    @State
    public ProcessingErrorEvent mErrorEvent;

    @State
    public TemplateModel mTemplate;

    @State
    public AdType mAdType;

    /**
     * Set once a result for mSessionId arrives. A non-null value makes finish report result code 1
     * and stops releaseSession from stopping the session.
     */
    public ProcessingSimilarResultEvent similarResultEvent;
    public CropNRotateModel[] models;
    /**
     * Cleared after the first stopSession call, so the three release points cannot stop the same
     * session twice.
     */
    public boolean isSessionPending = true;
    public boolean isFinishCalled;
    public boolean isPaused;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent sent from the foreground notification does not replace the current intent, so
        // its extras never overwrite the session data.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public void finish() {
        // Result code 1 is set only when a result exists and finish was not already run by
        // finishAfterTransition.
        if (!(similarResultEvent == null || isFinishCalled)) {
            setResult(1);
        }
        isFinishCalled = true;
        super.finish();
        // Runs after super.finish() because isFinishing() only becomes true there, and
        // releaseSession checks it.
        releaseSession();
        EventBus.getDefault().removeStickyEvent(ProcessingSimilarResultEvent.class);
    }

    @Override
    public void finishAfterTransition() {
        if (!(similarResultEvent == null || isFinishCalled)) {
            setResult(1);
        }
        isFinishCalled = true;
        // With a result present the shared-element exit is skipped and finish runs directly;
        // otherwise the platform transition runs before finishing.
        if (similarResultEvent != null) {
            finish();
        } else {
            super.finishAfterTransition();
        }
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setToolbarTitle(R.string.similar_result_title);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        // Events for other sessions are ignored and stay sticky for whichever screen owns them.
        if (UtilsCommon.isFinishingOrDestroyed(SimilarResultActivity.this) || event.sessionId != mSessionId) {
            return;
        }

        // Removed before any other step, so the same error is not delivered again after
        // re-registration or rotation.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);
        // While paused the error is kept in mErrorEvent, which is also saved, and onResume replays
        // it.
        if (isPaused) {
            mErrorEvent = event;
            return;
        }

        final Throwable error = event.error;
        AppHelpers.showError(getApplicationContext(), LOG_TAG, error);
        finishAfterTransition();
    }

    public final boolean handleStickyResult() {
        boolean handled = false;
        // Reads the sticky result directly so it can be applied during onCreate. handle() only
        // takes it when the session ids match; handled is true even when they don't.
        final ProcessingSimilarResultEvent resultEvent = EventBus.getDefault().getStickyEvent(ProcessingSimilarResultEvent.class);
        if (resultEvent != null) {
            handled = true;
            handle(resultEvent);
        }
        return handled;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProcessingSimilarResultEvent result) {
        // Results for other sessions are ignored, so similarResultEvent only ever holds this
        // session's result.
        if (UtilsCommon.isFinishingOrDestroyed(SimilarResultActivity.this) || result.sessionId != mSessionId) {
            return;
        }

        similarResultEvent = result;
        showResultFragment();
    }

    public final void releaseSession() {
        if (isSessionPending && isFinishing()) {
            // If this session's result already arrived, the session is left running; otherwise the
            // server work is stopped.
            if (similarResultEvent == null || mSessionId != similarResultEvent.sessionId) {
                isSessionPending = false;
                OpeProcessor.stopSession(SimilarResultActivity.this, mSessionId);
            }
        }
    }

    public final void showResultFragment() {
        if (UtilsCommon.isFinishingOrDestroyed(SimilarResultActivity.this)) return;

        final FragmentManager fm = getSupportFragmentManager();
        // Reuses the fragment restored under its tag; only when none exists is a new one built
        // from the current fields and put in the content frame.
        Fragment fragment = fm.findFragmentByTag(SimilarResultFragment.logTag);
        final SimilarResultFragment f;
        if (fragment instanceof SimilarResultFragment) {
            f = (SimilarResultFragment) fragment;
        } else {
            f = new SimilarResultFragment();
            Bundle args = new Bundle();
            args.putDouble("session_id", mSessionId);
            args.putParcelable(TemplateModel.EXTRA, mTemplate);
            args.putParcelableArray(CropNRotateModel.TAG, models);
            args.putParcelable(AdType.EXTRA, mAdType);
            f.setArguments(args);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content_frame, f, SimilarResultFragment.logTag);
            transaction.commit();
        }

        // Pushes the result and refreshes the views only when it changed. Repeated onResume calls
        // therefore do not redraw the same result.
        if (similarResultEvent != f.resultEvent) {
            f.resultEvent = similarResultEvent;
            f.refreshViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentBackgroundColor(R.attr.mainBgColor);
        if (savedInstanceState != null) {
            // Models come from the bundle written in onSaveInstanceState, since they are not an
            // @State field.
            models = Utils.getParcelableArrayFromBundle(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            if (similarResultEvent != null) {
                setResult(1);
            }

            // A new instance starts with no result, so this branch runs unless a matching sticky
            // result is found. In that case processing restarts under a fresh session id, but only
            // when OpeProcessor reports nothing running.
            if (similarResultEvent == null && (!handleStickyResult() || similarResultEvent == null)) {
                // if processing not started or finished - reset
                if (!OpeProcessor.isProcessing(this)) {
                    mSessionId = BaseEvent.nextRandom();
                    OpeProcessor.startRetouchProcessing(this, mSessionId, mTemplate, models);
                }

            } else {
                if (similarResultEvent != null) {
                    showResultFragment();
                }
            }
        } else {
            Bundle bundle = getIntent().getExtras();
            // Without "session_id" the screen has no session to follow and closes.
            if (bundle == null || !bundle.containsKey("session_id")) {
                Log.e(LOG_TAG, "Empty intent extras!");
                finish();
                return;
            }

            mSessionId = bundle.getDouble("session_id");
            mTemplate = bundle.getParcelable(TemplateModel.EXTRA);
            models = Utils.getParcelableArrayFromBundle(bundle, CropNRotateModel.TAG, CropNRotateModel[].class);
            // The ad type is always cleared on a fresh launch, even though an AdType can be saved
            // and passed to the fragment.
            mAdType = null;

            // On a fresh launch similarResultEvent is null, so handleStickyResult runs. If it
            // finds no sticky result, or finds one for another session, the fragment is shown
            // here. If the result matches, handle() has already shown it, and the fragment still
            // shows once either way.
            if (similarResultEvent != null || !handleStickyResult() || similarResultEvent == null) {
                showResultFragment();
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseSession();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Set before super so that an error event delivered during pausing is already stored
        // instead of shown.
        isPaused = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        isPaused = false;

        super.onResume();
        // Replays an error held back while paused; handle may close the screen, so it is cleared
        // afterwards.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }

        // Also makes sure the fragment exists and shows the latest result after returning to the
        // screen.
        showResultFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // models is not an @State field, so it is saved by hand under the same key onCreate reads
        // back.
        outState.putParcelableArray(CropNRotateModel.TAG, models);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the session when the activity stops while finishing. This covers paths where
        // finish() ran before isFinishing() could be checked.
        releaseSession();
    }
}
