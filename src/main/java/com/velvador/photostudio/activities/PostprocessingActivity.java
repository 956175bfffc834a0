/*
 * Lets the user pick an effect to apply on top of an already processed image, shows its progress,
 * and returns the chosen result to the caller. Control runs through EventBus: selectEffect stops
 * the old session, makes a new session id and starts async callbacks. Progress, result, error and
 * variant events are accepted only when their sessionId equals mSessionId. showCurrentFragment
 * then swaps the inner container between a progress fragment and a view fragment, based on
 * mResultInfo, which nearly every method reads or changes. @State fields survive recreation
 * through the generated helper, and crop models are saved by hand. A neuro-portrait session
 * auto-selects a first style and hands off to a layout screen.
 */
package com.velvador.photostudio.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.portrait.NeuroPortraitLayoutActivityPortrait;
import com.velvador.photostudio.activities.portrait.PostprocessingActivityPortrait;
import com.velvador.photostudio.controls.tutorial.EffectsListTutorial;
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.events.ProcessingVariantEvent;
import com.velvador.photostudio.fragments.NationsWarningDialogFragment;
import com.velvador.photostudio.fragments.PostprocessingAnimatedDialogFragment;
import com.velvador.photostudio.fragments.PostprocessingListFragment;
import com.velvador.photostudio.fragments.PostprocessingProgressFragment;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment;
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.ProcessingVariantSelection;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper;
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.PostprocessingCacheCleanerService;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import icepick.State;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.EditMaskErrorCallback;
import unnamed.EditMaskSuccessCallback;
import unnamed.StringUtils;
import unnamed.PostEffectFileCheckCallback;
import unnamed.EditMaskMenuClickListener;
import unnamed.PostprocessingStepCallback;

public class PostprocessingActivity extends ToolbarActivity
    implements ProcessingServerErrorDialogFragment.ErrorFinalizer {

  /**
   * Used as the log tag, as the tag for error reports, and as the tutorial key for templates that
   * are not constructors.
   */
  public static final String TAG = UtilsCommon.getTag(PostprocessingActivity.class.getSimpleName());

  @State public TemplateModel mTemplateModel;
  @State public Postprocessing.Kind mPostprocessingKind;
  @State public ResultInfo mResultInfo;
  /**
   * While this is non-null, showCurrentFragment shows the progress fragment. A result replaces it
   * with a DONE event, and only showPendingResult or a cancel sets it back to null.
   */
  @State public ProcessingProgressEvent mProcessingProgressEvent = null;
  @State public AdType mAdType;
  @State public Bundle mCollageBundle;

  /**
   * Identifies the one processing session whose events this screen accepts. selectEffect gives it
   * a new random value. cancelProcessing and selectTab set it back to the main result's session
   * id, so events still coming from a stopped session are ignored.
   */
  @State public double mSessionId;
  @State
  public HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();

  public PostprocessingListFragment mListFragment;
  public CropNRotateModel[] mCropModels;
  /**
   * The effect that already had one automatic retry in onFileError. It keeps a broken result from
   * being reprocessed more than once.
   */
  public String mLastEffectLegacyId;
  @State public boolean mPosteffectIsApplied = false;
  /**
   * Set to false after the first stop in cancelIfFinishing, so finish, onStop and onDestroy stop
   * the session only once between them.
   */
  public boolean mCanCancelProcessing = true;
  /**
   * Set when a result arrives while the activity is paused, so that onResume shows it.
   */
  @State public boolean mNeedShowResult = false;

  /**
   * Previous selection and result, saved by saveLastResult before a new result replaces them. They
   * are restored when the photo chooser is cancelled.
   */
  @State public ResultInfo.PostprocessingPosition mLastPosition;
  @State public ProcessingResultEvent mLastEvent;
  @State public boolean mUseCleaner;
  @State public boolean mSkipNationsWarning;

  /**
   * The effect that is waiting for extra photos from the chooser, which returns under request code
   * 8462.
   */
  @State public ResultInfo.PostprocessingPosition mMultiPendingPosition;

  @State public ProcessingResultEvent mEditMaskResultEvent;

  /**
   * Non-null while the tutorial popup exists, so showTutorial will not open a second one.
   */
  public PopupWindow mPopupWindow;
  public boolean mPaused;

  /**
   * Set as the title click listener only while the help icon is visible, so tapping the title
   * opens the tutorial.
   */
  public View.OnClickListener mTutorialClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (UtilsCommon.isDead(PostprocessingActivity.this)) return;
      showTutorial();
    }
  };

  /**
   * The positive button of the animated-result dialog calls finishWithResult with force set, which
   * skips the confirmation for results that are not images.
   */
  public final DialogInterface.OnClickListener mAnimatedDialogListener
      = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          if (UtilsCommon.isDead(PostprocessingActivity.this)) {
            return;
          }
          if (which == DialogInterface.BUTTON_POSITIVE) {
            finishWithResult(true);
          }
        }
      };

  /**
   * Receives choices from the variant dialog. A selection is written into the processor state
   * data, and processing then continues from that state.
   */
  public ProcessingVariantDialogFragment.Callback mVariantCallback
      = new ProcessingVariantDialogFragment.Callback() {
        @Override public void onVariantSelected(ProcessorStateData stateData,
            ProcessingVariantSelection variantSelection) {
          ProcessingVariantDialogFragment.applySelection(stateData, variantSelection);
          OpeProcessor.restoreState(PostprocessingActivity.this, stateData);
        }

        @Override public void onResult(ProcessingResultEvent resultEvent) {
          // The session id is taken from the result first, because handle drops any result whose
          // sessionId differs from mSessionId.
          mSessionId = resultEvent.sessionId;
          handle(resultEvent);
        }

        @Override public void cancel() {
          finish();
        }
      };

  /**
   * Starts the portrait-locked subclass when Utils.shouldHoldPortrait says so. The result event is
   * wrapped in a new ResultInfo. templateModel must be non-null because its title is read.
   */
  public static Intent createIntent(Context context, ProcessingResultEvent resultEvent,
      TemplateModel templateModel, Bundle collageBundle, Postprocessing.Kind postprocessingKind,
      AdType adType, boolean useCleaner) {
    Intent intent = new Intent(context,
        Utils.shouldHoldPortrait(context) ? PostprocessingActivityPortrait.class
            : PostprocessingActivity.class);
    Bundle extras = new Bundle();

    extras.putParcelable(TemplateModel.EXTRA, templateModel);
    extras.putString(Intent.EXTRA_TITLE, templateModel.title);
    extras.putParcelable(ResultInfo.EXTRA, new ResultInfo(resultEvent));
    // This key and "use_cleaner" below must match the keys that onCreate reads.
    extras.putParcelable("EXTRA_COLLAGE", collageBundle);
    extras.putParcelable(Postprocessing.Kind.EXTRA, postprocessingKind);
    extras.putParcelable(AdType.EXTRA, adType);
    extras.putBoolean("use_cleaner", useCleaner);

    intent.putExtras(extras);

    return intent;
  }

  @Override public int getBaseLayoutRes() {
    return R.layout.postprocessing;
  }

  /**
   * Sets the toolbar title, passes mResultInfo to the list fragment, and shows either progress or
   * the current result. It returns at once until onCreate has set both mResultInfo and the list
   * fragment.
   */
  public final void showCurrentFragment() {
    if (mResultInfo == null || mListFragment == null) return;
    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
    String titleText;
    // The title comes from the first case that applies: neuro portrait, then the selected effect's
    // template title, then a constructor hint, then a GIF or art-style hint.
    if (isNeuroPortraitSession()) {
      titleText = getString(R.string.neuro_portrait_select_style);
    } else {
      if (position.templateModel != null) {
        titleText = LocalizedString.getLocalized(this, position.templateModel.title);
      } else {
        titleText = mTemplateModel instanceof ConstructorModel ? getString(
            R.string.constructor_select_effect)
            : getString(mPostprocessingKind == Postprocessing.Kind.GIF ? R.string.add_animate
                : R.string.add_art_style);
      }
    }

    setToolbarTitle(titleText, 0);
    mListFragment.updateResultInfo(mResultInfo);
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment currentFragment =
        fragmentManager.findFragmentById(R.id.inner_fragment_container);
    Fragment fragmentToShow;
    String tag;

    // After a result arrives, mProcessingProgressEvent is still a DONE event and not null, so the
    // progress fragment stays until showPendingResult clears it.
    if (mResultInfo.isInProgress() || mProcessingProgressEvent != null) {
      updateEditMaskMenu(false);
      if (currentFragment instanceof PostprocessingProgressFragment) {
        PostprocessingProgressFragment currentProgressFragment =
            (PostprocessingProgressFragment) currentFragment;
        // A progress fragment that is still mid-progress is reused and only updated. One whose
        // event is DONE or missing is replaced by a new fragment.
        if (currentProgressFragment.mProgressEvent != null
            && currentProgressFragment.mProgressEvent.state != ProcessingProgressState.DONE) {
          if (mProcessingProgressEvent != null) {
            currentProgressFragment.updateProgress(mProcessingProgressEvent);
          }
          return;
        }
      }
      boolean isConstructor = mTemplateModel instanceof ConstructorModel;
      fragmentToShow = new PostprocessingProgressFragment();
      if (mProcessingProgressEvent != null) {
        ((PostprocessingProgressFragment) fragmentToShow).updateProgress(mProcessingProgressEvent);
      }
      tag = PostprocessingProgressFragment.TAG;
    } else {
      updateEditMaskMenu(true);
      // A view fragment that is already shown gets the new content in place, with no fragment
      // transaction.
      if (currentFragment instanceof PostprocessingViewFragment) {
        PostprocessingViewFragment postprocessingView = (PostprocessingViewFragment) currentFragment;
        postprocessingView.updateContent(mResultInfo, mCollageBundle);
        return;
      }
      fragmentToShow = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle, mPostprocessingKind);
      tag = PostprocessingViewFragment.logTag;
    }

    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // The fade is used only when replacing a fragment, so the first fragment appears with no
    // transition.
    if (currentFragment != null) {
      // fade transition
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    fragmentTransaction.replace(R.id.inner_fragment_container, fragmentToShow, tag);
    // commitAllowingStateLoss does not throw when the activity state has already been saved. This
    // method is also called from event handlers.
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Tying the title listener to the help icon means that hiding the icon while the tutorial is
   * open also turns off the title tap.
   */
  @Override public void setHelpIconVisible(boolean visible) {
    super.setHelpIconVisible(visible);
    setTitleClickListener(visible ? mTutorialClickListener : null);
  }

  /**
   * isFinishing becomes true only after super.finish, so cancelIfFinishing must run after it to
   * stop processing.
   */
  @Override public void finish() {
    super.finish();
    cancelIfFinishing();
  }

  /**
   * A neuro-portrait session closes without the shared-element exit transition.
   */
  @Override public void finishAfterTransition() {
    if (isNeuroPortraitSession()) {
      super.finish();
    } else {
      super.finishAfterTransition();
    }
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void handle(final ProcessingErrorEvent event) {
    // Errors from other sessions are ignored. Only the matching error is removed from the sticky
    // cache.
    if (UtilsCommon.isDead(this) || event.sessionId != mSessionId) return;
    EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
    // The analytics kind is the tab's legacy id for effect and constructor kinds, and the
    // lowercase name of GIF ("gif") for every other kind.
    String analyticKind = Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind)
        || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(mPostprocessingKind)
        || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(mPostprocessingKind) ? position.getAnalyticsTabLegacyId()
        : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);

    // Logs a failed apply (the false argument) through the constructor path, the filter path, or
    // not at all for neuro portrait.
    if (mTemplateModel instanceof ConstructorModel) {
      AnalyticsEvent.logConstructEffectApply(this,
          position.effectLegacyId,
          ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
          analyticKind,
          ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
          mResultInfo.getLastResultEvent(),
          null,
          false);
    } else if (!isNeuroPortraitSession()) {
      AnalyticsEvent.logPostprocessingFilterEffectApply(this,
          mTemplateModel.getProcessingLegacyId(),
          position.effectLegacyId,
          position.effectPosition,
          false,
          analyticKind,
          mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO
              : AnalyticsEvent.PostprocessingSourceType.FX,
          mResultInfo.getLastResultEvent().trackingInfo);
    }

    // Without a network there is only a toast. Otherwise a server-error dialog is shown with this
    // activity as finalizer, and a generic error report is used when no such dialog is shown.
    if (!UtilsCommon.isNetworkAvailable(this)) {
      Utils.showToast(this, R.string.no_connection, ToastType.ERROR);
    } else {
      if (ProcessingServerErrorDialogFragment.showServerErrorDialog(this, event.error, this)) {
        //Will show finalizable dialog
      } else {
        AppHelpers.showError(getApplicationContext(), TAG, event.error);
      }
    }
    // Processing always ends after an error: the selection goes back to the main result and the
    // screen is redrawn.
    cancelProcessing();
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void handle(ProcessingProgressEvent event) {
    // picture processing
    if (UtilsCommon.isDead(this) || event.sessionId != mSessionId) return;
    // The received event instance itself is removed, unlike the other handlers, which remove by
    // class.
    EventBus.getDefault().removeStickyEvent(event);

    // The latest progress is kept so that a progress fragment created later can start at the
    // current value.
    mProcessingProgressEvent = event;

    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);

    if (fragment instanceof PostprocessingProgressFragment) {
      ((PostprocessingProgressFragment) fragment).updateProgress(event);
    }
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void handle(ProcessingResultEvent event) {
    // The result is cached before the session check, so results from any session are recorded.
    // steps must hold at least one step.
    mPostprocessingResults.put(event.steps.get(0).legacyId, event);
    if (UtilsCommon.isDead(this) || event.sessionId != mSessionId) return;
    EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
    // A result is expected only while processing is in progress with a template loaded. Otherwise
    // the screen logs which check failed and closes.
    if (mResultInfo == null
        || mTemplateModel == null
        || !mResultInfo.isInProgress()) {
      Log.e(TAG,
          mResultInfo == null ? "mResultEvent == null" : mTemplateModel == null ? "mTemplateModel"
              + " == null"
              : "!this.mResultInfo.isInProgress()");
      ActivityCompat.finishAfterTransition(this);
      return;
    }

    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

    String analyticKind = Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind)
        || Postprocessing.Kind.CONSTRUCTOR_EFFECTS.equals(mPostprocessingKind)
        || Postprocessing.Kind.CONSTRUCTOR_ALL.equals(mPostprocessingKind) ? position.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US);

    if (mTemplateModel instanceof ConstructorModel) {
      ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex();
      // Logs a successful apply (the true argument) with the same kind and source rules as the
      // error handler.
      AnalyticsEvent.logConstructEffectApply(this,
          position.effectLegacyId,
          ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
          analyticKind,
          ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
          mResultInfo.getLastResultEvent(),
          null,
          true);
    } else if (!isNeuroPortraitSession()) {
      AnalyticsEvent.logPostprocessingFilterEffectApply(this,
          mTemplateModel.getProcessingLegacyId(),
          position.effectLegacyId,
          position.effectPosition,
          true,
          analyticKind,
          mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO
              : AnalyticsEvent.PostprocessingSourceType.FX,
          mResultInfo.getLastResultEvent().trackingInfo);
    }

    // This synthetic DONE event keeps the last progress and total, or 0 and 0 if no progress
    // arrived. It stays non-null so that showPendingResult goes on to show the result.
    ProcessingProgressEvent doneProgress = new ProcessingProgressEvent(event.sessionId, ProcessingProgressState.DONE,
        (mProcessingProgressEvent != null ? mProcessingProgressEvent.progress : 0),
        (mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0));
    mProcessingProgressEvent = doneProgress;

    // The previous result must be saved before select replaces it. A cancelled chooser can then
    // bring it back.
    saveLastResult();

    mResultInfo.select(position, event);
    // Clearing the retry marker lets the new result get one automatic retry in onFileError.
    mLastEffectLegacyId = null;

    // While paused the result is shown on resume
    mNeedShowResult = mPaused;
    if (!mNeedShowResult) {
      showPendingResult();
    }
    // Adds one to the shared postprocessing ad counter for each accepted result.
    AnalyticsDeviceInfo.postprocessingAdCounter.incrementAndGet();
    boolean isConstructor = mTemplateModel instanceof ConstructorModel;
  }

  /**
   * Shows the variant selection dialog for the current session.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  @TargetApi(17)
  public void handle(ProcessingVariantEvent event) {
    String.valueOf(event);
    if (UtilsCommon.isDead(this) || event.sessionId != mSessionId) return;
    EventBus.getDefault().removeStickyEvent(ProcessingVariantEvent.class);

    // The dialog reports back through mVariantCallback, and onCreate attaches that callback again
    // after recreation.
    ProcessingVariantDialogFragment.show(this, event.stateData, mVariantCallback);
  }

  /**
   * Template and kind are read from the intent when the fields are not set yet. Unlike
   * showCurrentFragment, a constructor is checked before neuro portrait here.
   */
  @Override public void updateTitle() {
    clearToolbarMenu();

    if (mTemplateModel == null) {
      mTemplateModel = getIntent().getParcelableExtra(TemplateModel.EXTRA);
    }

    int title;
    if (mTemplateModel instanceof ConstructorModel) {
      title = R.string.constructor_select_effect;
    } else if (isNeuroPortraitSession()) {
      title = R.string.neuro_portrait_select_style;
    } else {
      Postprocessing.Kind postprocessingKind = mPostprocessingKind;

      if (postprocessingKind == null) {
        postprocessingKind = getIntent().getParcelableExtra(Postprocessing.Kind.EXTRA);
      }

      title = (postprocessingKind == Postprocessing.Kind.GIF)
          ? R.string.add_animate
          : R.string.add_art_style;
    }

    setToolbarTitle(title);
    showIconButton(R.drawable.ic_back);
  }

  /**
   * Does nothing unless the mask editor returned a result. The edited result is applied by a
   * lifecycle-bound async task, which gets the current result's uri as the original.
   */
  public final void applyEditMask() {
    ProcessingResultEvent resultEvent = mEditMaskResultEvent;
    if (resultEvent == null) return;

    Uri originalUri = mResultInfo.getLastResultEvent().localUri;
    KtUtils.executeAsyncOnLifecycle(
            "ApplyEditMaskResult",
        this,
        new EditMaskSuccessCallback(this, resultEvent, originalUri),
        new EditMaskErrorCallback(this));
  }

  /**
   * Results that are not images need confirmation through the animated dialog unless force is set.
   * Neuro portrait moves on to the layout screen without finishing. All other results return the
   * ResultInfo with RESULT_OK.
   */
  public void finishWithResult(boolean force) {
    if (mResultInfo == null) return;

    if (!force && mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.IMAGE) {
      final boolean isConstructor = mTemplateModel instanceof ConstructorModel;
      PostprocessingAnimatedDialogFragment
          .showDialog(this, mAnimatedDialogListener, isConstructor);
      return;
    }

    if (isNeuroPortraitSession()) {
      if (!UtilsCommon.isNetworkAvailable(this)) {
        Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
      } else {
        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        // Nothing happens until a style template is selected.
        if (position.templateModel == null) return;
        // The style id is the template id cast to int. It is used for analytics and passed to the
        // layout screen.
        int styleId = (int) position.templateModel.id;
        AnalyticsEvent.styleApplied(this, styleId);
        AnalyticsEvent.updateMaxStepIndex(3);
        AnalyticsEvent.logNeuroPortraitLayoutScreenShown(this);
        ProcessingResultEvent resultEvent = mResultInfo.getLastResultEvent();
        Intent intent = new Intent(this,
            Utils.shouldHoldPortrait(this) ? NeuroPortraitLayoutActivityPortrait.class
                : NeuroPortraitLayoutActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, mTemplateModel);
        extras.putString(Intent.EXTRA_TITLE, mTemplateModel.title);
        extras.putParcelable(ProcessingResultEvent.EXTRA,
            NeuroPortraitStyleModel.getCleanStyleResultEvent(resultEvent));
        extras.putInt("style_id", styleId);
        intent.putExtras(extras);
        ContextCompat.startActivity(this, intent,
            Utils.makeSceneTransitionOptions(this, findViewById(R.id.collageView)));
      }
      return;
    }
    // Marks the result as applied, so that onDestroy passes its uri when it enqueues cache
    // cleanup.
    mPosteffectIsApplied = true;
    Intent intent = new Intent();
    intent.putExtra(ResultInfo.EXTRA, mResultInfo);
    intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);

    setResult(RESULT_OK, intent);
    // A constructor closes with a plain finish. All other templates close through the
    // shared-element exit transition.
    if (mTemplateModel instanceof ConstructorModel) {
      finish();
    } else {
      ActivityCompat.finishAfterTransition(this);
    }
  }

  /**
   * Does nothing unless processing is running. It stops the session, puts the main result back,
   * and adopts the main session id so that late events from the stopped session are ignored.
   */
  public void cancelProcessing() {
    if (mResultInfo != null && mResultInfo.isInProgress()) {
      OpeProcessor.stopSession(this, mSessionId);
      mResultInfo.cancelProcessing();
      mSessionId = mResultInfo.mainProcessingResult.sessionId;
      mProcessingProgressEvent = null;
      if (!UtilsCommon.isDead(this))  showCurrentFragment();
    }
  }

  public void showPendingResult() {
    // A null progress event means no result is waiting to be shown.
    if (mProcessingProgressEvent == null) return;
    // Clearing the progress event makes showCurrentFragment choose the view fragment.
    mProcessingProgressEvent = null;
    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
    Utils.logD("append selected position=" + position);

    showCurrentFragment();

    // The previous-result hint appears for the effects kind while exactly one effect result is
    // cached and the current result is not a video.
    if (Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && mPostprocessingResults.size()
        == 1 && mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.VIDEO) {
      Utils.showToast(this, R.string.post_process_previous_hint, ToastType.TIP);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 8462 is the chooser request started by startMultiPhotoChooser. A cancel brings back the
    // selection from before the multi-input effect.
    if (requestCode == 8462) {
      if (resultCode == RESULT_CANCELED) {
        restoreLastSelection(true);
      } else {
        CropNRotateModel[] cropModels = null;
        if (data != null && data.getExtras() != null) {
          cropModels = Utils.getParcelableArrayFromBundle(data.getExtras(),
                  CropNRotateModel.TAG,
                  CropNRotateModel[].class);
        }
        if (!UtilsCommon.isEmptyArray(cropModels)) {
          mCropModels = cropModels;
          if (mMultiPendingPosition != null) {
            boolean shouldProcess;
            // if multi-input effect has been already processed with same crops,
            // actually just show result instead of re-processing
            ProcessingResultEvent lastResult =
                mPostprocessingResults.get(mMultiPendingPosition.effectLegacyId);
            if (lastResult == null) {
              shouldProcess = true;
            } else {
              CompositionStep lastStep = lastResult.getLastStep();
              // Processing runs again when no step is recorded or the recorded crops differ from
              // the returned ones. shouldProcess is passed as selectEffect's isEdit flag.
              shouldProcess = lastStep == null || !lastStep.isContentEquals(cropModels);
            }
            selectEffect(mMultiPendingPosition, shouldProcess, null);
          }
        }
      }
      // The pending effect is cleared whether the chooser returned crops, nothing, or a cancel.
      mMultiPendingPosition = null;
    } else if (requestCode == 1956 && resultCode == RESULT_OK && data != null) {
      if (data.hasExtra(ResultInfo.EXTRA)) {
        mEditMaskResultEvent = ((ResultInfo) data.getParcelableExtra(ResultInfo.EXTRA)).getLastResultEvent();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        if (fragment instanceof PostprocessingViewFragment) {
          PostprocessingViewFragment viewFragment = (PostprocessingViewFragment) fragment;
          StickersImageView imageView = viewFragment.collageView;
          if (imageView != null) {
            imageView.setImageUri(null);
            Glide.with(viewFragment).clear(viewFragment.collageView);
          }
        }
        applyEditMask();
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Utils.logD("onCreate");

    // On first launch, missing extras or a missing ResultInfo close the screen. On recreation only
    // crop models are read here, and the other fields come from the @State helper.
    if (savedInstanceState == null) {
      Bundle bundle = getIntent().getExtras();

      if (bundle == null) {
        Log.e(TAG, "Empty intent extras!");
        finish();
        return;
      }
      if (!bundle.containsKey(ResultInfo.EXTRA)) {
        Log.e(TAG, "Empty intent extras!");
        finish();
        return;
      }

      mUseCleaner = bundle.getBoolean("use_cleaner");
      mTemplateModel = bundle.getParcelable(TemplateModel.EXTRA);
      mPostprocessingKind = bundle.getParcelable(Postprocessing.Kind.EXTRA);
      mResultInfo = bundle.getParcelable(ResultInfo.EXTRA);
      mCollageBundle = bundle.getParcelable("EXTRA_COLLAGE");
      mAdType = bundle.getParcelable(AdType.EXTRA);

      // For neuro portrait, the main result is cached under the template's id and the first
      // configured style is preselected. If no first style is configured, the screen closes.
      if (isNeuroPortraitSession()) {
        mPostprocessingResults.put(mTemplateModel.getProcessingLegacyId(),
            mResultInfo.mainProcessingResult);
        if (!selectNeuroFirstStyle()) {
          finish();
          return;
        }
      }

      // Cancels any pending cache cleanup before this screen starts working with results.
      PostprocessingCacheCleanerService.cancelCleanup(this);

      // Drop stale sticky result events
      EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
    } else {
      mCropModels = Utils.getParcelableArrayFromBundle(savedInstanceState,
              CropNRotateModel.TAG,
              CropNRotateModel[].class);
    }

    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentById(R.id.bottom_fragment_container);
    // The list fragment that the FragmentManager restored after recreation is reused. Otherwise a
    // new one is added.
    if (fragment instanceof PostprocessingListFragment) {
      mListFragment = (PostprocessingListFragment) fragment;
    } else {
      mListFragment =
          PostprocessingListFragment.newInstance(mTemplateModel, mResultInfo, mPostprocessingKind);
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.bottom_fragment_container, mListFragment, PostprocessingListFragment.groupTag);
      fragmentTransaction.commitAllowingStateLoss();
    }

    AppHelpers.padForNavigationBar(this, findViewById(R.id.bottom_fragment_container));

    showCurrentFragment();

    // Home always leaves with RESULT_CANCELED plus the current ResultInfo and kind. Back while
    // processing only cancels the processing. Without a ResultInfo, false is returned and the
    // default back handling applies.
    backPressedListener = new BaseActivity.OnBackPressedListener() {
      @Override public boolean handleBackPressed(boolean isHomeAction) {
        if (mResultInfo != null) {
          if (isHomeAction || !mResultInfo.isInProgress()) {
            Intent intent = new Intent();
            intent.putExtra(ResultInfo.EXTRA, mResultInfo);
            intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
            setResult(RESULT_CANCELED, intent);
            ActivityCompat.finishAfterTransition(PostprocessingActivity.this);
          } else {
            cancelProcessing();
          }
          return true;
        }
        return false;
      }
    };
    // This call and the two attach calls below connect listeners again to dialogs that may have
    // been restored with the activity.
    PostprocessingAnimatedDialogFragment
        .setListener(this, mAnimatedDialogListener, PostprocessingAnimatedDialogFragment.TAG);
    // The edit-mask menu is added only for neuro portrait, when the setting is on and the main
    // result has body masks.
    if (isNeuroPortraitSession() && Settings
        .isNeuroPortraitEditMaskEnable(this)) {
      if (EditableMask.hasBodyMasks(mResultInfo.mainProcessingResult)) {
        inflateToolbarMenu(R.menu.mask_edit_only);
        EditMaskMenuClickListener listener = new EditMaskMenuClickListener(this);
        if (getToolbar() != null) {
          getToolbar().setOnMenuItemClickListener(listener);
        }
      }
    }
    // Applies an edit-mask result that was restored as @State.
    applyEditMask();
    ProcessingVariantDialogFragment.attachCallback(this, mVariantCallback);
    ProcessingServerErrorDialogFragment.setFinalizer(this, this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cleanup is enqueued only when the screen is really finishing, the cleaner was requested, and
    // some result was cached. The applied result's uri is passed when one was applied, otherwise
    // null.
    if (isFinishing()) {
      cancelIfFinishing();
      if (mUseCleaner && !mPostprocessingResults.isEmpty()) {
        PostprocessingCacheCleanerService.enqueueCleanup(
                this,
                mPosteffectIsApplied ? mResultInfo.getLastResultEvent().localUri : null
        );
      }
    }
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents from the foreground notification do not replace the launch intent, so updateTitle's
    // fallback still reads the original extras.
    if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
      setIntent(intent);
    }
  }

  @Override public void onPause() {
    // Set before super.onPause so that results arriving from now on are deferred.
    mPaused = true;
    super.onPause();
  }

  @Override public void onResume() {
    mPaused = false;
    super.onResume();
    // Shows a result that arrived while the activity was paused.
    if (mNeedShowResult) {
      showPendingResult();
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Null or empty crop arrays are not written, and onCreate reads them back under the same key.
    if (!UtilsCommon.isEmptyArray(mCropModels)) {
      outState.putParcelableArray(CropNRotateModel.TAG, mCropModels);
    }
  }

  @Override public void onStop() {
    super.onStop();
    // Stops processing when the screen stops because it is finishing.
    cancelIfFinishing();
  }

  public final boolean isNeuroPortraitSession() {
    return NeuroPortraitHelper.isNeuroPortrait(mTemplateModel);
  }

  /**
   * Handles an image file that could not be loaded, depending on which uri failed.
   */
  public void onFileError(Uri uri, Exception e) {
    if (UtilsCommon.isDead(this) || mTemplateModel == null || mResultInfo == null) return;

    // If the main input is unusable, the flow restarts from the chooser (the main screen for a
    // constructor) with CLEAR_TOP, and this screen closes.
    if (mResultInfo.mainProcessingResult.localUri.equals(uri)) {
      // Main resource has been released (or removed), we need to restart whole processing
      AppHelpers.showError(getApplicationContext(), TAG, e);

      Intent chooserIntent;
      if (mTemplateModel instanceof ConstructorModel) {
        chooserIntent = MainActivity.createMainIntent(this);
      } else {
        chooserIntent = NewPhotoChooserActivity.createIntent(this,
                mTemplateModel);
      }
      chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(chooserIntent);
      finish();
    } else if (!mResultInfo.isInProgress()
        && mResultInfo.getLastResultEvent().localUri.equals(uri)) {
      // Currently selected result is broken/removed - we try to reprocess effect again
      // We show auto-retry only once to avoid endless processing
      ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
      // A missing file gets one automatic retry per effect. For example, effect "x" fails with the
      // marker null, so it is reprocessed and the marker becomes "x". If "x" fails again, the
      // screen falls back to its tab instead.
      if (!position.effectLegacyId.equals(mLastEffectLegacyId)
          && e instanceof FileNotFoundException) {
        mPostprocessingResults.remove(position.effectLegacyId);
        mResultInfo.select(position);
        selectEffect(position, false, null);
      } else {
        selectTab(position);
      }
      mLastEffectLegacyId = position.effectLegacyId;
    }
  }

  /**
   * Restores the snapshot from saveLastResult and uses it up, or falls back to the tab of the last
   * result when there is no snapshot.
   */
  public final void restoreLastSelection(boolean restoreFragment) {
    if (mResultInfo == null) return;

    if (mLastPosition != null && mLastEvent != null) {
      mResultInfo.select(mLastPosition, mLastEvent);
      mLastPosition = null;
      mLastEvent = null;
      mProcessingProgressEvent = null;
      if (restoreFragment) {
        showCurrentFragment();
      }
    } else {
      selectTab(mResultInfo.getLastResultPosition());
    }
  }

  /**
   * Selects the first neuro style with tab position -1, no tab id and effect position 1, using the
   * main result as its result. Returns false when no first style is configured.
   */
  public final boolean selectNeuroFirstStyle() {
    TemplateModel firstStyle = Settings.getNeuroFirstStyleEffect(this);
    if (firstStyle == null) return false;
    mResultInfo.select(
        new ResultInfo.PostprocessingPosition(-1,
            null,
            1,
            firstStyle.legacyId,
            firstStyle), mResultInfo.mainProcessingResult);
    return true;
  }

  /**
   * Stops any running session, takes the main session id, and selects either the first neuro style
   * or the bare tab with the main result.
   */
  public void selectTab(ResultInfo.PostprocessingTabPosition pos) {
    if (mResultInfo == null) return;

    if (mResultInfo.isInProgress()) {
      OpeProcessor.stopSession(this, mSessionId);
    }
    mSessionId = mResultInfo.mainProcessingResult.sessionId;
    if (isNeuroPortraitSession()) {
      selectNeuroFirstStyle();
    } else {
      mResultInfo.select(new ResultInfo.PostprocessingPosition(pos.tabPosition, pos.tabLegacyId),
        mResultInfo.mainProcessingResult);
    }
    mProcessingProgressEvent = null;

    if (!UtilsCommon.isDead(this))  showCurrentFragment();
  }

  /**
   * Starts processing of the chosen effect. A running session is stopped and a new session id is
   * made, so events from earlier selections are ignored.
   */
  public void selectEffect(final ResultInfo.PostprocessingPosition pos, final boolean isEdit,
      final ImageView imageView) {
    if (mResultInfo == null || pos.templateModel == null) return;

    if (mTemplateModel instanceof ConstructorModel) {
      // The new effect's photos plus the photos already pending, minus one, must stay at 8 or
      // fewer. For example, 3 photos with 6 pending gives 8 and is allowed, while 3 with 7 gives 9
      // and shows a toast instead.
      int pendingPhotos = pos.templateModel.maxPhotos + mResultInfo.mainProcessingResult.countPendingContents() - 1;
      if (pendingPhotos > 8) {
        String message =
            getString(R.string.post_process_max_photos, 8);
        ToastUtils.makeToast(getApplicationContext(), message, ToastType.MESSAGE).show();
        return;
      }
    }

    // The nations warning is shown until the user accepts it once. Accepting sets
    // mSkipNationsWarning and calls selectEffect again with the same arguments.
    if (!mSkipNationsWarning && pos.templateModel.hasNationsWarning()) {
      NationsWarningDialogFragment.Callback callback = new NationsWarningDialogFragment.Callback() {
        @Override public void onCancelled() {
          //Do nothing
        }

        @Override public void onButtonClicked(int buttonId) {
          if (UtilsCommon.isDead(PostprocessingActivity.this)) {
            return;
          }
          if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            mSkipNationsWarning = true;
            selectEffect(pos, isEdit, imageView);
          }
        }
      };
      boolean isShown = NationsWarningDialogFragment
          .showIfNeeded(this, pos.templateModel.id, true, callback);

      if (isShown) return;
    }

    if (isNeuroPortraitSession()) {
      int styleId = (int) pos.templateModel.id;
      AnalyticsEvent.styleSelected(this, styleId);
      Utils.logD("selectTab: set styleId index to: " + styleId);
    }

    // The crops are captured now because the async step callback gets them after mCropModels may
    // have changed.
    CropNRotateModel[] cropModels = mCropModels;
    OpeProcessor.stopSession(this, mSessionId);

    // The retry marker is kept only when the same effect is selected again, so the one-retry limit
    // in onFileError holds through the retry.
    if (!pos.effectLegacyId.equals(mLastEffectLegacyId)) {
      mLastEffectLegacyId = null;
    }
    // New session id for the selected effect
    mSessionId = BaseEvent.nextRandom();

    KtUtils.executeAsyncOnLifecycle(
            "selectPostEffectCheckIsFile",
        this,
        new PostEffectFileCheckCallback(this, mSessionId, mResultInfo.mainProcessingResult.localUri),
        new PostprocessingStepCallback(this,
          mSessionId,
          pos,
          isEdit,
          pos.templateModel,
          cropModels,
          imageView));
  }

  /**
   * Saves the current result and position for restoreLastSelection, and drops any pending
   * multi-photo effect and crops.
   */
  public final void saveLastResult() {
    if (mResultInfo == null) {
      mLastPosition = null;
      mLastEvent = null;
    } else {
      mLastPosition = mResultInfo.getLastResultPosition();
      mLastEvent = mResultInfo.getLastResultEvent();
    }
    mMultiPendingPosition = null;
    mCropModels = null;
  }

  /**
   * Only multi-photo templates open the chooser. The effect is remembered as pending, and the
   * current crops go with the intent, so request 8462 can continue in onActivityResult.
   */
  public void startMultiPhotoChooser(ResultInfo.PostprocessingPosition pos,
      CropNRotateModel[] cropModels, boolean isEdit, ImageView view) {
    TemplateModel model = pos.templateModel;
    if (model == null || !model.isMultiTemplate()) return;

    mMultiPendingPosition = pos;
    String templateLegacyId = mTemplateModel.getProcessingLegacyId();
    String postprocessingTemplateLegacyId = model.getProcessingLegacyId();
    AnalyticsEvent.logPostprocessingPhotoChooserShown(this,
        templateLegacyId,
        postprocessingTemplateLegacyId, isEdit);
    Intent photoChooserIntent =
        NewPhotoChooserActivity.createForcedCategoryIntent(this, model, null, false);
    photoChooserIntent.putExtra(CropNRotateModel.TAG, cropModels);

    applyExtraTheme(photoChooserIntent);
    Bundle transition = Utils.makeSceneTransitionOptions(this, view);
    ActivityCompat.startActivityForResult(this, photoChooserIntent, 8462,
        transition);

    markLaunched();
  }

  /**
   * Stops the session only while processing runs and the activity is finishing, and at most once
   * because of mCanCancelProcessing.
   */
  public final void cancelIfFinishing() {
    if (mResultInfo != null && mResultInfo.isInProgress() && mCanCancelProcessing
        && (isFinishing())) {
      mCanCancelProcessing = false;
      OpeProcessor.stopSession(this, mSessionId);
    }
  }

  /**
   * Does nothing until a menu with the edit_mask item exists. The item is shown only outside
   * progress, with the setting on, when the current result has body masks.
   */
  public final void updateEditMaskMenu(boolean isVisible) {
    Menu toolbarMenu = getToolbarMenu();
    if (toolbarMenu != null && toolbarMenu.size() > 0) {
      MenuItem item = toolbarMenu.findItem(R.id.edit_mask);
      if (item != null) {
        item.setVisible(isVisible
            && Settings.isNeuroPortraitEditMaskEnable(this)
            && EditableMask.hasBodyMasks(mResultInfo.getLastResultEvent()));
      }
    }
  }

  /**
   * Returns false if a popup already exists, if the bottom fragment is not the list, or if the
   * list view is missing. When true, a popup was created and the help icon is hidden.
   */
  public final boolean showTutorial() {
    if (mPopupWindow != null) return false;
    FragmentManager fm = getSupportFragmentManager();
    Fragment bottomFragment = fm.findFragmentById(R.id.bottom_fragment_container);
    if (!(bottomFragment instanceof PostprocessingListFragment)) return false;
    // Show effects tutorial if need.
    View parentView = findViewById(R.id.base_content_parent);
    View effectsList = ((PostprocessingListFragment) bottomFragment).effectsList;
    // The key depends on the template kind, so constructor and regular effects lists each have
    // their own start-tutorial key.
    String tutorialKey = mTemplateModel instanceof ConstructorModel ? ConstructorActivity.logTag : TAG;
    PopupWindow popupWindow;
    if (effectsList == null) {
      popupWindow = null;
    } else {
      int[] location = new int[2];
      parentView.getLocationInWindow(location);
      int top = location[1];
      EffectsListTutorial tutorialView =
          new EffectsListTutorial(effectsList.getContext(), effectsList, top);
      // The popup spans the full width (-1) and the content parent's height.
      popupWindow = new PopupWindow(tutorialView, -1, parentView.getHeight(), true);
      popupWindow.setBackgroundDrawable(new BitmapDrawable());
      popupWindow.setAnimationStyle(R.style.help_right_animation);
      ShowPopupRunnable runnable = new ShowPopupRunnable<>(popupWindow, tutorialView, parentView,
          StringUtils.concat("effects_list_start_tutorial_", tutorialKey), true);
      // When not attached to the window, the runnable is queued. Any equal runnable already queued
      // is removed first, so it is held only once.
      if (getAttachedToWindow()) {
        runnable.run();
      } else {
        getPendingRunnables().remove(runnable);
        getPendingRunnables().add(runnable);
      }
    }
    mPopupWindow = popupWindow;
    if (popupWindow == null) return false;
    // The help icon stays hidden while the popup is open. The dismiss listener clears mPopupWindow
    // and shows the icon again.
    setHelpIconVisible(false);

    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override public void onDismiss() {
        mPopupWindow = null;
        if (UtilsCommon.isDead(PostprocessingActivity.this)) return;
        setHelpIconVisible(true);
      }
    });
    return true;
  }

  /**
   * Finishes the screen when the server-error dialog reports a non-null throwable.
   */
  @Override public void onError(Throwable throwable) {
    if(UtilsCommon.isDead(this)) return;

    if (throwable != null) {
      finishAfterTransition();
    }
  }
}
