/*
 * Hosts a mask editor and its postprocessing screens, choosing one of three fragments (mask
 * editor, progress, result view) in showCurrentFragment from mOnlyReturnEditMasks, mResultInfo and
 * mProcessingProgressEvent. onCreate reads a ResultInfo, template, crop models and related extras
 * from the launch intent. The @Subscribe handlers take sticky processing events on the main
 * thread, drop any whose sessionId differs from mSessionId, and update the shared state before
 * re-running showCurrentFragment. If a result arrives while paused, it is shown in onResume. Back
 * presses, applyPosteffectAndFinish and finish decide the activity result, a 0–3 analytics code
 * and whether the running session is stopped.
 */
package com.velvador.photostudio.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.portrait.EditMaskActivityPortrait;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.events.ProcessingVariantEvent;
import com.velvador.photostudio.events.WebProcessingEvent;
import com.velvador.photostudio.fragments.EditMaskFragment;
import com.velvador.photostudio.fragments.PostprocessingProgressFragment;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.ProcessingVariantSelection;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.StubModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.PostprocessingCacheCleanerService;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditMaskActivity extends ToolbarActivity {

    public static final String logTag = UtilsCommon.makeLogTag(EditMaskActivity.class.getSimpleName());

    public static final StubModel editMaskStubModel = new StubModel(900000007L, "edit_mask");
    public static final ResultInfo.PostprocessingPosition editMaskPosition = new ResultInfo.PostprocessingPosition(-1, null, 1, "edit_mask", editMaskStubModel);

    @State public TemplateModel mTemplateModel;
    /**
     * While non-null, showCurrentFragment treats processing as running; onProcessingDone only
     * proceeds when it is non-null and clears it.
     */
    @State public ProcessingProgressEvent mProcessingProgressEvent = null;
    @State public ResultInfo mResultInfo;
    @State public Bundle mCollageBundle;
    /**
     * Every event handler drops events whose sessionId differs from this; cancelProcessing and
     * back handling reset it to the main processing result's session.
     */
    @State public double mSessionId;
    @State public Postprocessing.Kind mPostprocessingKind;
    @State public AdType mAdType;

    /**
     * Keyed by the legacyId of a result's first step, so repeated results for one step count once;
     * its size drives the hint in onProcessingDone.
     */
    @State public HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();

    /**
     * Checked first in finish, so an applied posteffect reports 3 even when processing results
     * also exist.
     */
    @State public boolean mPosteffectIsApplied = false;
    public CropNRotateModel[] cropNRotateModels;
    /**
     * One-shot guard: finish, onStop and onDestroy all call cancelProcessingOnExit, but
     * stopSession runs at most once.
     */
    public boolean canCancelOnExit = true;

    @State public ResultInfo.PostprocessingPosition mLastPosition; // cached, last ResultEvent position
    @State public ProcessingResultEvent mLastEvent; // cached, last ResultEvent
    /**
     * Set when a result arrives while paused; onResume then calls onProcessingDone.
     */
    @State public boolean mNeedShowResult = false;
    @State public boolean mAnyProcessingResult = false;
    // only editable masks, then returns
    @State public ArrayList<EditableMask> mOnlyReturnEditMasks;
    /**
     * Looked up in onCreate; setToolbarState dereferences it, so it must not run before onCreate.
     */
    public View toolbarPanel;

    /**
     * Picks the portrait subclass when Utils.shouldHoldPortrait returns true. No
     * Postprocessing.Kind extra is added, so mPostprocessingKind stays null for this launch, and
     * the AdType extra carries the given adType.
     */
    public static Intent newIntent(Context context, ProcessingResultEvent result, TemplateModel templateModel, Bundle collageBundle, AdType adType) {
        Intent intent = new Intent(context, Utils.shouldHoldPortrait(context) ? EditMaskActivityPortrait.class : EditMaskActivity.class);
        // Must be non-null because toArray is called on it below.
        ArrayList<CropNRotateModel> pendingModels = result.getPendingModels();
        Bundle bundle = new Bundle();
        bundle.putParcelable(TemplateModel.EXTRA, templateModel);
        bundle.putString(Intent.EXTRA_TITLE, templateModel.title);
        bundle.putParcelable(ResultInfo.EXTRA, new ResultInfo(result));
        // Stored under a literal key that onCreate reads back with the same literal.
        bundle.putParcelable("EXTRA_COLLAGE", collageBundle);
        bundle.putParcelable(AdType.EXTRA, adType);

        // The cast selects the Parcelable[] overload of putExtra; the list is copied into a typed
        // CropNRotateModel array.
        intent.putExtra(CropNRotateModel.TAG, (Parcelable[]) pendingModels.toArray(new CropNRotateModel[pendingModels.size()]));
        intent.putExtras(bundle);
        return intent;
    }

    @Override public int getContentContainerLayoutRes() {
        return R.layout.activity_mask;
    }

    @Override public void finish() {
        // let's calculate result

        // if user was simple not painted anything and closed editor, then result = 0
        // if user was painted masks and closed editor, then result = 1
        // if user got any processing result, then result = 2
        // if user was applied posteffect, then result = 3
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Codes are checked from highest down: a session with an applied posteffect and results
        // yields 3, not 2.
        int result = 0;
        if (mPosteffectIsApplied) {
            result = 3;
        } else if (mAnyProcessingResult) {
            result = 2;
        } else if (fragmentById instanceof EditMaskFragment) {
            // Painted masks are only checked while the editor is the current fragment; with a
            // progress or result fragment and no result, the code stays 0.
            if (((EditMaskFragment) fragmentById).hasPaintedMasks()) {
                result = 1;
            }
        }

        VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
        analyticManager.sendEvent("mask_editor_closed", EventParams.builder()
                .putString("result", Integer.toString(result))
                .getParams(), false);
        super.finish();
        // Runs after super.finish() because cancelProcessingOnExit returns early unless
        // isFinishing() is already true.
        cancelProcessingOnExit();
    }

    /**
     * Kept in a field so that the same instance is passed to show and re-attached in onCreate.
     */
    public ProcessingVariantDialogFragment.Callback variantCallback = new ProcessingVariantDialogFragment.Callback() {
        @Override public void onVariantSelected(ProcessorStateData stateData, ProcessingVariantSelection variant) {
            ProcessingVariantDialogFragment.applySelection(stateData, variant);
            // The selected variant is written into stateData, and processing resumes from that
            // state.
            OpeProcessor.restoreState(EditMaskActivity.this, stateData);
        }

        @Override public void onResult(ProcessingResultEvent event) {
            // The event's session is adopted first so that the session filter in handle accepts
            // it.
            mSessionId = event.sessionId;
            handle(event);
        }

        @Override public void cancel() {
            cancelProcessing();
        }
    };
    public ResultWebProcessingFragment.Callback webProcessingCallback = new ResultWebProcessingFragment.Callback() {
        @Override public void onResult(Fragment fragment, ProcessorStateData stateData) {
            // Processing resumes from the state returned by the web step; both failure and cancel
            // fall back to cancelProcessing.
            OpeProcessor.restoreState(EditMaskActivity.this, stateData);
        }

        @Override public void onFailure() {
            cancelProcessing();
        }

        @Override public void onCancel3() {
            cancelProcessing();
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProcessingVariantEvent event) {
        if (UtilsCommon.isActivityDestroyed(this)) {
            return;
        }

        // Events of other sessions are returned before removal, so they stay sticky.
        if (event.sessionId != mSessionId) {
            return;
        }

        // Removed by class, so no later subscriber or resume delivers the same variant request
        // again.
        EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent.class);

        ProcessingVariantDialogFragment.show(this, event.stateData, variantCallback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(WebProcessingEvent event) {
        if (UtilsCommon.isActivityDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(WebProcessingEvent.class);

        ResultWebProcessingFragment.show(this, event.stateData, mTemplateModel, webProcessingCallback);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingResultEvent result) {
        if (UtilsCommon.isActivityDestroyed(this)) {
            return;
        }

        if (result.sessionId != mSessionId) {
            return;
        }

        // The result is stored after the destroyed and session checks, so only results of the
        // current session land in this map. steps must have at least one entry.
        mPostprocessingResults.put(result.steps.get(0).legacyId, result);

        // Any accepted result makes finish report at least 2 unless a posteffect was applied.
        mAnyProcessingResult = true;
        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);

        // A result with no pending processing or missing state cannot be placed, so the message
        // names the first failing check and the activity closes.
        if (mResultInfo == null || mTemplateModel == null || !mResultInfo.isInProgress()) {
            String message = mResultInfo == null ? "mResultEvent == null" : mTemplateModel == null ? "mTemplateModel == null" : "!this.mResultInfo.isInProgress()";
            Log.e(logTag, message);
            finishAfterTransition();
            return;
        }

        // The selected position is captured before saveLastResult and select, then paired with the
        // new result.
        ResultInfo.PostprocessingPosition selectedEffectPosition = mResultInfo.getSelectedEffectPosition();
                // Keeps the last progress counts but marks them DONE, e.g. 3 of 5 becomes DONE
                // 3/5; the non-null value also lets onProcessingDone proceed.
                mProcessingProgressEvent = new ProcessingProgressEvent(result.sessionId, ProcessingProgressState.DONE, mProcessingProgressEvent != null ? mProcessingProgressEvent.progress : 0, mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0);
        // Caches the last position and event as they were before select applies this result.
        saveLastResult();
        mResultInfo.select(selectedEffectPosition, result);
        // While paused, showing the result is deferred to onResume; otherwise it is shown now.
        mNeedShowResult = isPaused;

        if (!mNeedShowResult) {
            onProcessingDone();
        }

        // Counted for every accepted result, including deferred ones.
        AnalyticsDeviceInfo.postprocessingAdCounter.incrementAndGet();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingProgressEvent event) {
        if (UtilsCommon.isActivityDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        // Removing this exact event only clears it if it is still the current sticky progress
        // event, so a newer one is kept.
        EventBus.getDefault().removeStickyEvent(event);
        // Stored so that a progress fragment created later by showCurrentFragment can start from
        // this state.
        mProcessingProgressEvent = event;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment instanceof PostprocessingProgressFragment) {
            ((PostprocessingProgressFragment) fragment).updateProgress(event);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ProcessingErrorEvent event) {
        if (UtilsCommon.isActivityDestroyed(this)) {
            return;
        }

        if (event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        // Without a network, a connection toast replaces the detailed error; either way the
        // session is then cancelled.
        if (!UtilsCommon.isNetworkAvailable(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.ERROR);
        } else {
            AppHelpers.showError(this.getApplicationContext(), logTag, event.error);
        }

        cancelProcessing();
    }

    public void applyPosteffectAndFinish() {
        if (mResultInfo == null) {
            return;
        }

        // Set before finishing so that finish reports code 3.
        mPosteffectIsApplied = true;

        Intent data = new Intent();
        data.putExtra(ResultInfo.EXTRA, mResultInfo);
        // mPostprocessingKind can be null here, since newIntent does not add that extra.
        data.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
        setResult(Activity.RESULT_OK, data);
        finishAfterTransition();
    }

    /**
     * A run with edited masks starts under a new session: results kept from earlier runs no longer
     * match the masks, and a result still waiting for onResume belongs to the old session.
     */
    public void onBeginProcessing() {
        // Results of earlier runs no longer match the edited masks, and a pending deferred display
        // belongs to the old session.
        mPostprocessingResults.clear();
        mNeedShowResult = false;
    }

    public void cancelProcessing() {
        // Nothing to cancel unless processing is still in progress.
        if (mResultInfo == null || !mResultInfo.isInProgress()) {
            return;
        }

        OpeProcessor.stopSession(this, mSessionId);

        mResultInfo.cancelProcessing();
        // Reverting to the main result's session makes late events from the stopped session fail
        // the session filter.
        mSessionId = mResultInfo.mainProcessingResult.sessionId;
        // Cleared so showCurrentFragment leaves the processing screen unless ResultInfo still
        // reports progress.
        mProcessingProgressEvent = null;

        // Fragment transactions are skipped once the activity is destroyed.
        if (!UtilsCommon.isActivityDestroyed(this)) {
            showCurrentFragment();
        }
    }

    public void onProcessingDone() {
        // A null event means this result was already shown, so a repeat call from onResume does
        // nothing.
        if (mProcessingProgressEvent == null) {
            return;
        }

        // Cleared before showCurrentFragment so the progress event alone no longer selects the
        // processing screen.
        mProcessingProgressEvent = null;
        showCurrentFragment();

        int processedDeformElements = mPostprocessingResults.size();

        // The tip shows only for EFFECTS with exactly one stored result that is not video: a first
        // effect result gives size 1 and a tip, while a second step's result makes size 2 and
        // none.
        if (Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && processedDeformElements == 1 && mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.VIDEO) {
            Utils.showToast(this, R.string.post_process_previous_hint, ToastType.TIP);
        }
    }

    @Override public void onResume() {
        // Cleared before the deferred display so that results arriving from now on are shown at
        // once.
        this.isPaused = false;
        super.onResume();

        if (mNeedShowResult) {
            onProcessingDone();
        }
    }

    public boolean isPaused;

    @Override public void onPause() {
        this.isPaused = true;
        super.onPause();
    }

    @SuppressLint("StringFormatInvalid") @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentBackgroundColor(R.attr.mainBgColor);
        toolbarPanel = findViewById(R.id.mask_editor_toolbar_panel);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // The editable-masks extra selects mask-only mode and skips all result extras.
            if (extras != null && extras.containsKey(EditableMask.EXTRA)) {
                mOnlyReturnEditMasks = extras.getParcelableArrayList(EditableMask.EXTRA);
                // don't finish, parse it later
            } else {
                if (extras == null || !extras.containsKey(ResultInfo.EXTRA)) {
                    Log.e(logTag, "Empty intent extras!");
                    // finish runs with mResultInfo still null, so its cancelProcessingOnExit call
                    // does nothing.
                    finish();
                    return;
                }

                cropNRotateModels = Utils.getParcelableArrayFromBundle(extras, CropNRotateModel.TAG, CropNRotateModel[].class);
                mTemplateModel = extras.getParcelable(TemplateModel.EXTRA);
                // Absent for intents built by newIntent, leaving the kind null.
                mPostprocessingKind = extras.getParcelable(Postprocessing.Kind.EXTRA);
                mResultInfo = extras.getParcelable(ResultInfo.EXTRA);
                mCollageBundle = extras.getParcelable("EXTRA_COLLAGE");
                mAdType = extras.getParcelable(AdType.EXTRA);
                PostprocessingCacheCleanerService.enqueueCleanup(this, null);
                // no more stale result event
                EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
            }
        } else {
            // Only crop models are read back here, matching what onSaveInstanceState writes.
            cropNRotateModels = Utils.getParcelableArrayFromBundle(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
        }

        showCurrentFragment();

        this.backPressedListener = new OnBackPressedListener() {
            @Override public boolean handleBackPressed(boolean anyFragmentHandled) {
                // Back is only intercepted while a ResultInfo exists; in mask-only mode default
                // handling runs.
                if (mResultInfo != null) {
                    mPostprocessingResults.clear();

                    // During processing, back cancels the run and stays on screen.
                    if (mResultInfo.isInProgress()) {
                        cancelProcessing();
                        return true;
                    }

                    // The editor is committed without a back-stack entry, so an empty stack means
                    // the editor is showing and back leaves with RESULT_CANCELED.
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        Intent data = new Intent();
                        data.putExtra(ResultInfo.EXTRA, mResultInfo);
                        data.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
                        setResult(Activity.RESULT_CANCELED, data);
                        finishAfterTransition();
                        return true;
                    }

                    if (mResultInfo != null) {
                        if (mResultInfo.isInProgress()) {
                            OpeProcessor.stopSession(EditMaskActivity.this, mSessionId);
                        }
                        mSessionId = mResultInfo.mainProcessingResult.sessionId;
                        // Leaving a result or progress screen selects the main result at position
                        // -1, and returning false lets default handling pop back to the editor.
                        mResultInfo.select(new ResultInfo.PostprocessingPosition(-1, null), mResultInfo.mainProcessingResult);
                        mProcessingProgressEvent = null;
                    }
                    setToolbarState(ToolbarState.EDITOR);
                }
                return false;
            }
        };

        // Re-attaches the callbacks to any dialog or fragment instances already present, such as
        // after recreation.
        ProcessingVariantDialogFragment.attachCallback(this, variantCallback);
        ResultWebProcessingFragment.attachCallback(this, webProcessingCallback);

    }

    public enum ToolbarState { EDITOR, PROCESSING, RESULT }

    /**
     * EDITOR shows the panel, a close icon and an empty title; PROCESSING and RESULT hide the
     * panel, show a back icon and use the processing or mask title.
     */
    public final void setToolbarState(ToolbarState toolbarState) {
        toolbarPanel.setVisibility(toolbarState == ToolbarState.EDITOR ? View.VISIBLE : View.GONE);
        showIconButton(toolbarState == ToolbarState.EDITOR ? R.drawable.stckr_ic_close : R.drawable.ic_back);
        setToolbarTitle(toolbarState == ToolbarState.EDITOR ? "" : getString(toolbarState == ToolbarState.PROCESSING ? R.string.processing_title : R.string.mask_title), 0);
    }

    public final void showCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

        // Mask-only mode never shows progress or result screens.
        if (mOnlyReturnEditMasks != null) {
            // just show EditMaskFragment and nothing more
            setToolbarState(ToolbarState.EDITOR);
            if (!(fragment instanceof EditMaskFragment)) {
                // If entries were popped, the editor at the bottom of the stack reappears, so no
                // new one is made.
                if (!popAllBackStack(fragmentManager)) {
                    ArrayList<EditableMask> editableMasks = mOnlyReturnEditMasks; // no processing result
                    fragment = EditMaskFragment.newInstance(editableMasks);
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.content_frame, fragment, EditMaskFragment.logTag)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                }
            }
            return;
        }

        if (mResultInfo == null) {
            return;
        } else if (mResultInfo.isInProgress() || mProcessingProgressEvent != null) {
            setToolbarState(ToolbarState.PROCESSING);

            if (fragment instanceof PostprocessingProgressFragment) {
                PostprocessingProgressFragment progressFragment = (PostprocessingProgressFragment) fragment;
                // A progress fragment not yet DONE is kept and only refreshed, which avoids
                // restarting its display.
                if (progressFragment.mProgressEvent != null && progressFragment.mProgressEvent.state != ProcessingProgressState.DONE) {
                    if (mProcessingProgressEvent != null) {
                        progressFragment.updateProgress(mProcessingProgressEvent);
                    }
                    return;
                }
            }

            fragment = new PostprocessingProgressFragment();
            if (mProcessingProgressEvent != null) {
                ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
            }
            String tag = PostprocessingProgressFragment.TAG;
            // The stack is cleared, and the new screen is pushed with a back-stack entry so back
            // returns to the editor.
            popAllBackStack(fragmentManager);
            fragmentManager
                    .beginTransaction()
                    .addToBackStack(tag)
                    .replace(R.id.content_frame, fragment, tag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else if (!mResultInfo.isOriginal()) {
            setToolbarState(ToolbarState.RESULT);
            if (fragment instanceof PostprocessingViewFragment) {
                ((PostprocessingViewFragment) fragment).updateContent(mResultInfo, mCollageBundle);
            } else {
                fragment = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle, mPostprocessingKind);
                final String tag = PostprocessingViewFragment.logTag;
                // This fragment will replace any fragment in the back stack.
                popAllBackStack(fragmentManager);
                fragmentManager
                        .beginTransaction()
                        .addToBackStack(tag)
                        .replace(R.id.content_frame, fragment, tag)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }

        } else {
            setToolbarState(ToolbarState.EDITOR);
            if (fragment instanceof EditMaskFragment) {
                return;
            } else {
                boolean popBackStack = popAllBackStack(fragmentManager);
                if (popBackStack) {
                    return;
                }
            }
            // The editor is rebuilt from the body masks of the main processing result, without a
            // back-stack entry, so it stays the stack's base.
            ArrayList<EditableMask> editableMasks = EditableMask.getBodyMasks(mResultInfo.mainProcessingResult);
            fragment = EditMaskFragment.newInstance(editableMasks);
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, EditMaskFragment.logTag)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        }
    }

    /**
     * popBackStack only queues each pop; e.g. 2 entries queue 2 pops and return true, and 0
     * entries return false.
     */
    public final boolean popAllBackStack(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        boolean self;
        for (self = false; backStackEntryCount > 0; --backStackEntryCount) {
            fragmentManager.popBackStack();
            self = true;
        }
        return self;
    }

    @Override public void onStop() {
        super.onStop();
        cancelProcessingOnExit();
    }

    public final void cancelProcessingOnExit() {
        // Stops only a session still in progress, once, and only while the activity is finishing.
        if (mResultInfo == null || !mResultInfo.isInProgress() || !canCancelOnExit || !isFinishing()) {
            return;
        }

        // Cleared before stopSession so that later lifecycle calls skip it.
        canCancelOnExit = false;

        OpeProcessor.stopSession(this, mSessionId);
    }

    public final void saveLastResult() {
        // Without a ResultInfo both cached fields are cleared.
        if (mResultInfo == null) {
            mLastPosition = null;
            mLastEvent = null;
        } else {
            mLastPosition = mResultInfo.getLastResultPosition();
            mLastEvent = mResultInfo.getLastResultEvent();
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents flagged from_foreground_notification leave the current intent in place; others
        // replace it, though onCreate's extra parsing is not re-run.
        if (intent == null || intent.getBooleanExtra("from_foreground_notification", false)) {
            return;
        }
        setIntent(intent);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Crop models are written only when non-empty; on restore, onCreate then gets whatever the
        // helper returns for a missing key.
        if (!UtilsCommon.isArrayEmpty(cropNRotateModels)) {
            outState.putParcelableArray(CropNRotateModel.TAG, cropNRotateModels);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Rotation-style destroys keep the session running; only a finishing destroy stops it.
        if (isFinishing()) {
            cancelProcessingOnExit();
        }
    }
}
