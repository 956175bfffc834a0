/*
 * Lets the user paint and erase a mask over a processed result image, then export it as a still
 * image or a video and open the share screen. The strokes, playback time, crop flag and tutorial
 * flag all live in mCurrentPainter, which collageView draws. Most handlers follow the same
 * pattern: change the painter, invalidate the view, then call updateToolbarState. Any edit calls
 * clearSavedUris so an earlier export is not reused. onCreateView must configure the painter
 * before loadResultImage runs. While the lock frame is visible, save, undo and redo are disabled.
 */
package com.velvador.photostudio.draw;

import Jama.util.Maths;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.OriginalToResultMatrix;
import com.velvador.photostudio.models.ResultDraw;
import com.velvador.photostudio.utils.ResultImageLoader;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.MatrixTransformation;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.ClipPainter;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickersPainter;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.CustomBounceInterpolator;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastCompat;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.UUID;

import unnamed.HideHandOverlayRunnable;
import unnamed.HideTutorialRunnable;
import unnamed.ImagePaddingListener;
import unnamed.PlayLongClickListener;
import unnamed.ResultDrawRefreshRunnable;
import unnamed.SaveChoiceListener;
import unnamed.ShowHandHintRunnable;
import unnamed.ZoomChangeListener;
import androidx.appcompat.widget.TooltipCompat;

public class ResultDrawFragment extends ToolbarFragment implements
    View.OnClickListener {

  public static final String TAG = UtilsCommon.makeLogTag(ResultDrawFragment.class.getSimpleName());
  /**
   * Static, so it is shared by every instance in the process. runTutorial sets it after the crop
   * demo has run once, and later automatic runs then skip the crop demo unless forced.
   */
  public static boolean tutorialShown = false;
  /**
   * If the fragment is still alive when a load fails, the error is reported, a toast is shown and
   * the activity is finished. Returning false lets Glide go on to notify the target as usual.
   */
  public final RequestListener<Bitmap> glideListener = new RequestListener<Bitmap>() {
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
      if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
        return false;
      }
      if (e != null) {
        e.printStackTrace();
      }
      Context context = requireContext();
      AnalyticsUtils.reportException(e, context);
      Utils.showToast(context, R.string.error_could_not_load_photo,
          ToastType.ERROR);
      requireActivity().finish();
      return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
      return false;
    }
  };
  /**
   * Radii are stored in pixels, and there is one for each tool. The 63 dp default lies inside the
   * seek bar's range of 8 to 107 dp.
   */
  @State
  public float mBrushRadius = UtilsCommon.dpToPx(63);
  @State
  public float mEraseRadius = UtilsCommon.dpToPx(63);
  /**
   * Below this on-screen size, the radius preview fades out instead of showing at full opacity.
   */
  public final int previewThreshold = UtilsCommon.dpToPx(24);
  /**
   * The crop area taken from the result matrix. When it is null the crop button is hidden and the
   * crop demo never runs.
   */
  public RectF cropRect;
  @State
  public boolean mInEraseMode;
  @State
  public String mSavedPhotoUriString;
  @State
  public String mSavedVideoUriString;
  @State
  public boolean mWatermarkRemoved;
  @State
  public Uri mDownloadedUri;
  @State
  public ResultDraw mResultDraw;
  @State
  public ClipPainter mCurrentPainter;
  public CollageView collageView;
  public View lockFrame;
  public MatrixTransformation matrixTransformation;
  /**
   * Holds the inflated view, so a later onCreateView can return it and only reload the bitmap.
   */
  public View cachedView;
  public View handOverlay;
  public ImageView radiusPreview;
  public ImageView undoButton;
  public ImageView redoButton;
  public ImageView saveButton;
  public CheckableImageView brushButton;
  public CheckableImageView eraserButton;
  public CheckableImageView cropButton;
  public ImageView playButton;
  public SeekBar radiusSeekBar;
  public TextView seekValueText;
  public ImageView helpButton;
  public DrawSaveTask saveTask;
  public final Runnable hideHandRunnable = new HideHandOverlayRunnable(this);
  public CustomTarget<Bitmap> imageTarget;
  /**
   * Not null while a user replay or the looping tutorial is scheduled. onClick and stopPlayback
   * use it as the "playing" flag.
   */
  public Runnable playbackRunnable;
  /**
   * Keeps the video preview toast to one showing per fragment instance.
   */
  public boolean videoPreviewShown;

  /**
   * Called after every edit, because the previously exported photo, video and downloaded file no
   * longer match the drawing.
   */
  public final void clearSavedUris() {
    mSavedPhotoUriString = null;
    mSavedVideoUriString = null;
    mDownloadedUri = null;
  }

  /**
   * Divides by the zoom scale so a stroke keeps the same on-screen width at any zoom. For example,
   * 126 px at zoom 2 gives a stroke width of 63.
   */
  public final float currentRadius() {
    return (mInEraseMode ? mEraseRadius : mBrushRadius)
        / collageView.getZoomScale();
  }

  public boolean hasEditableSteps() {
    return mCurrentPainter.hasActions();
  }

  /**
   * Clears any earlier target, which cancels that load. It then shows the lock frame fully opaque
   * until the bitmap arrives.
   */
  public final void loadResultImage() {
    if (imageTarget != null) {
      Glide.with(this).clear(imageTarget);
    }
    setLockFrame(true, 1);
    // Captured here, so the bitmap goes to the painter that was current when the load started.
    ClipPainter painter = mCurrentPainter;
    imageTarget = new CustomTarget<Bitmap>() {

      @Override
      public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        applyBitmap(bitmap);
      }

      private void applyBitmap(Bitmap bitmap) {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        painter.bitmap = bitmap;
        collageView.invalidate();
        // A cleared load passes null and leaves the lock frame as it is. Only a real bitmap
        // unlocks the toolbar.
        if (bitmap != null) {
          setLockFrame(false, 1);
          // The hand hint appears only when nothing has been drawn and no tutorial is running,
          // after a 500 ms delay.
          if (!hasEditableSteps() && !mCurrentPainter.useDefaultActions) {
            collageView.postDelayed(new ShowHandHintRunnable(ResultDrawFragment.this), 500);
          }
        }
      }

      @Override
      public void onLoadCleared(Drawable placeholder) {
        applyBitmap(null);
      }
    };
    mResultDraw.getOriginalRequestBuilder(requireContext(), matrixTransformation)
        .addListener(glideListener)
        .into(imageTarget);
  }

  /**
   * Works as a toggle for user replays: a second call while one is running stops it. While the
   * tutorial is running, a call restarts it instead. Each tick sets the painter's playback time to
   * the elapsed milliseconds and reposts itself at the painter's frame interval, but never faster
   * than every 16 ms.
   */
  public final void startPlayback() {
    if (UtilsCommon.isFragmentDead(this)) {
      return;
    }
    if (playbackRunnable != null && !mCurrentPainter.useDefaultActions) {
      stopPlayback();
      return;
    }
    setPlayIcon(true);
    // The start time is captured once. Each tick measures elapsed time from it, so late ticks skip
    // ahead instead of slowing the replay.
    long startTime = SystemClock.uptimeMillis();
    int totalDuration = mCurrentPainter.getTotalDuration();
    setPlaybackProgress(0);
    Runnable step = playbackRunnable = new Runnable() {
      @Override
      public void run() {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // For example, with a total of 3000 ms and a frame interval of 10, ticks run every 16 ms,
        // playback time climbs from about 16 to about 2990, and then the else branch ends or
        // loops.
        if (elapsed < totalDuration) {
          mCurrentPainter.playbackTime = (int) elapsed;
          int max = Math.max(16, mCurrentPainter.getFrameInterval());
          collageView.postDelayed(this, max);
        } else {
          if (mCurrentPainter.useDefaultActions) {
            // The tutorial loops until it is skipped
            playbackRunnable = new ResultDrawRefreshRunnable(ResultDrawFragment.this);
            collageView.postDelayed(playbackRunnable, 500);
          } else {
            // Clearing the time and the runnable marks playback as finished, so the next play
            // click starts a new replay.
            mCurrentPainter.playbackTime = null;
            playbackRunnable = null;
            playButton.setImageResource(R.drawable.ic_play);
          }
        }
        // Also runs on the last tick, so the view redraws once the playback time has been cleared.
        collageView.invalidate();
      }
    };
    collageView.postDelayed(step, Math.max(16, mCurrentPainter.getFrameInterval()));
  }

  /**
   * Applies the crop first so the demo draws in the current crop state. The help button stays
   * hidden until skipTutorial brings it back.
   */
  public final void startDrawingTutorial(boolean showToast) {
    applyCropRect();
    helpButton.setVisibility(View.GONE);
    mCurrentPainter.useDefaultActions = true;
    startPlayback();
    if (showToast) {
      Utils.showToast(requireContext(), R.string.result_draw_description,
          ToastType.TIP);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // 7867 is the request code that finishWithResult uses to start the share screen. A missing
    // result intent resets both values.
    if (requestCode == 7867) {
      mWatermarkRemoved =
          intent != null && intent.getBooleanExtra("wm_removed", false);
      mDownloadedUri = intent != null ? intent
          .getParcelableExtra("downloaded_uri") : null;
    }
  }

  @Override
  public void onClick(View v) {
    if (UtilsCommon.isFragmentDead(this)) {
      return;
    }
    // While the tutorial or a replay is running, the first click only stops it and is otherwise
    // ignored. The crop button is the exception and still toggles. skipTutorial already stops
    // playback, so stopPlayback is only reached when no tutorial was running.
    if (skipTutorial(false) || stopPlayback()) {
      if (v.getId() != R.id.ic_crop) {
        return;
      }
    }
    if (v.getId() == R.id.save) {
      dismissTutorial();
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
          requireContext(), R.style.Theme_Photo_Styled_Dialog);
      // Negative is the still-image choice and positive is the video choice; both go to the same
      // listener. Neutral simply closes the dialog.
      SaveChoiceListener listener = new SaveChoiceListener(this);
      builder.setTitle(R.string.result_draw_preview_format)
          .setMessage(R.string.result_draw_done_dialog_text)
          .setNegativeButton(R.string.result_draw_done_dialog_static, listener)
          .setPositiveButton(R.string.result_draw_done_dialog_video, listener)
          .setNeutralButton(R.string.cancel, null).create().show();
    } else if (v.getId() == R.id.play) {
      if (playbackRunnable != null) {
        stopPlayback();
      } else {
        Context context = requireContext();
        long id = mResultDraw.templateModel.id;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder params = EventParams.builder();
        params.putObject("composition_id", Long.toString(id));
        manager.sendEvent("postprocessing_draw_play", params.getParams(), false);
        startPlayback();
      }
    } else if (v.getId() == R.id.help) {
      Context context = requireContext();
      long id = mResultDraw.templateModel.id;
      String screenName = AnalyticsUtils.getComponentScreenName(requireActivity());
      VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
      EventParams.Builder params = EventParams.builder();
      params.putObject("composition_id", Long.toString(id));
      params.add("screen_name", screenName);
      manager.sendEvent("tutorial_button_tapped", params.getParams(), false);
      // The play button is hidden first, and the tutorial is forced to include the crop demo
      // whenever a crop rect exists.
      animatePlayButton(false);
      runTutorial(true);
    } else if (v.getId() == R.id.undo) {
      Context context = requireContext();
      long id = mResultDraw.templateModel.id;
      String screenName = AnalyticsUtils.getComponentScreenName(requireActivity());
      VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
      EventParams.Builder params = EventParams.builder();
      params.putObject("composition_id", Long.toString(id));
      params.add("screen_name", screenName);
      manager.sendEvent("cancel_last_action", params.getParams(), false);
      // Saved outputs are cleared only when undo actually changed something.
      if (mCurrentPainter.undo()) {
        clearSavedUris();
        collageView.invalidate();
      }
    } else if (v.getId() == R.id.redo) {
      Context context = requireContext();
      long id = mResultDraw.templateModel.id;
      String screenName = AnalyticsUtils.getComponentScreenName(requireActivity());
      VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
      EventParams.Builder params = EventParams.builder();
      params.putObject("composition_id", Long.toString(id));
      params.add("screen_name", screenName);
      manager.sendEvent("return_last_action", params.getParams(), false);
      // A successful redo restores a stroke, so the play button is shown again.
      if (mCurrentPainter.redo()) {
        clearSavedUris();
        collageView.invalidate();
        animatePlayButton(true);
      }
    } else {
      boolean eraser = v.getId() == R.id.ic_eraser;
      boolean brush = v.getId() == R.id.ic_brush;
      if (eraser || brush) {
        dismissTutorial();
        // The preview is shown right away. The hand-hiding runnable is posted 300 ms later because
        // showRadiusPreview has just removed any pending copy.
        showRadiusPreview(true);
        collageView.postDelayed(hideHandRunnable, 300);
        // Tapping the tool that is already active stops here. No analytics event is sent and the
        // toolbar is not refreshed.
        if (mInEraseMode == eraser) {
          return;
        }
        Context context = requireContext();
        long id = mResultDraw.templateModel.id;
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        String eventName = eraser ? "postprocessing_draw_eraser_tapped"
            : "postprocessing_draw_brush_tapped";
        EventParams.Builder params = EventParams.builder();
        params.putObject("composition_id", Long.toString(id));
        manager.sendEvent(eventName, params.getParams(), false);
        mInEraseMode = eraser;
        // Eraser mode sets the painter to filled. The stroke width and the seek bar then switch to
        // that tool's own radius.
        mCurrentPainter.filled = eraser;
        mCurrentPainter.strokeWidth = currentRadius();
        syncRadiusSeekBar();
      } else if (v.getId() == R.id.ic_crop) {
        clearSavedUris();
        toggleCropMode();
        // Logged after the toggle, so the event reports the new mode.
        logCropModeSwitch(false);
      }
    }
    updateToolbarState();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The cached view still has its listeners and painter attached, so only the bitmap needs
    // reloading.
    if (cachedView != null && mResultDraw != null) {
      loadResultImage();
      return cachedView;
    }
    View view = inflater
        .inflate(R.layout.fragment_result_draw, container, false);
    lockFrame = view.findViewById(R.id.lockFrame);
    collageView = (CollageView) view.findViewById(R.id.collageView);
    ResultDrawActivity activity = (ResultDrawActivity) requireActivity();
    Resources resources = getResources();
    // On first creation the ResultDraw comes from the arguments. On re-creation the mResultDraw
    // and mCurrentPainter already held in the fields are used.
    if (savedInstanceState == null) {
      Bundle bundle = getArguments();
      if (bundle == null
          || (mResultDraw = bundle.getParcelable(ResultDraw.EXTRA)) == null) {
        Log.e(TAG, "No extras");
        Utils.showToastText(activity, "No extras", ToastType.MESSAGE);
        activity.finish();
        // An empty Space stands in for the layout while the activity finishes.
        return new Space(activity);
      }
      // A new painter is created only on first creation, so strokes held in the field survive
      // re-creation.
      mCurrentPainter = new ClipPainter();
    }
    OriginalToResultMatrix originalToResult = OriginalToResultMatrix
        .getFrom(mResultDraw.result.getLastOutOptions());
    Size resultSize = mResultDraw.result.getLastSize();
    if (originalToResult == null || resultSize == null) {
      Log.e(TAG, "No Matrix");
      Utils.showToastText(activity, "No Matrix", ToastType.MESSAGE);
      activity.finish();
      return new Space(activity);
    }
    // The painter clips strokes to the same rect that crop mode displays.
    cropRect = originalToResult.getResultCrop();
    mCurrentPainter.clipRect = cropRect;
    // Only the first creation logs the starting mode, and it reports no previous mode.
    if (savedInstanceState == null && cropRect != null) {
      logCropModeSwitch(true);
    }
    matrixTransformation = new MatrixTransformation(originalToResult,
        resultSize, true);
    // Both settings follow the current tool before the painter is attached to the view.
    mCurrentPainter.strokeWidth = currentRadius();
    mCurrentPainter.filled = mInEraseMode;
    collageView.setIsPaintMode(true, mCurrentPainter);
    // Starting a stroke dismisses the tutorial and hides play. A cancelled stroke shows play only
    // if earlier actions remain. A finished stroke invalidates exports, refreshes the toolbar and
    // shows play.
    StickersPainter.Callback callback = new StickersPainter.Callback() {

      @Override
      public void onStrokeStarted() {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        dismissTutorial();
        animatePlayButton(false);
      }

      @Override
      public void onDrawCancelled() {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        animatePlayButton(mCurrentPainter.hasActions());
      }

      @Override
      public void onStrokeFinished() {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        clearSavedUris();
        updateToolbarState();
        animatePlayButton(true);
      }
    };
    // Playback and tutorial flags from before re-creation are reset, because no runnable is
    // scheduled any more.
    mCurrentPainter.playbackTime = null;
    mCurrentPainter.useDefaultActions = false;
    mCurrentPainter.handDrawable = resources.getDrawable(R.drawable.ic_hand,
        activity.getTheme());
    mCurrentPainter.callback = callback;
    DisplayMetrics metrics = resources.getDisplayMetrics();
    collageView.setActiveCornerEnable(false);
    collageView.setFocusableStickers(false);
    collageView.setStickersEditable(true);
    collageView.setSupportZoom(true);
    collageView.setAnimateImageChanging(false);
    collageView.setClipImageBounds(true);
    // For example, a 1080 px wide screen at density 2.625 gives 4320 / 280.875, about 15.4.
    collageView.setMaxScale(DisplayDimension.screenWidth * 4 / (107 * metrics.density));
    collageView.setImageLoader(new ResultImageLoader(this,
        collageView, mResultDraw.result.trackingInfo));
    collageView.setOnImagePaddingChangeListener(new ImagePaddingListener(this));
    // The image URI is set only on first creation.
    if (savedInstanceState == null) {
      Uri uri = mResultDraw.result.localUri;
      collageView.setImageUri(uri);
    }
    radiusSeekBar = view.findViewById(R.id.seekBarRadius);
    seekValueText = (TextView) view.findViewById(R.id.seekValueText);
    radiusPreview = view.findViewById(R.id.radiusPreview);
    syncRadiusSeekBar();
    // Progress p maps to a radius of (p + 8) dp, and the label shows p + 1. So p = 20 stores 28 dp
    // for the active tool and displays 21.
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

      // Holds the value at the start of a drag, so one analytics event can report the size before
      // and after.
      public int startProgress;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (UtilsCommon.isFragmentDead(ResultDrawFragment.this)) {
          return;
        }
        seekValueText.setText(Integer.toString((progress + 1)));
        float radius = (progress + 8) * metrics.density;
        if (mInEraseMode) {
          mEraseRadius = radius;
        } else {
          mBrushRadius = radius;
        }
        radius = currentRadius();
        mCurrentPainter.strokeWidth = radius;
        updateRadiusPreview(radius);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        startProgress = seekBar.getProgress();
        showRadiusPreview(true);
      }

      // An event is sent only when the value actually changed, and the sizes are reported as the
      // labels the user saw (progress + 1).
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        showRadiusPreview(false);
        int progress = seekBar.getProgress();
        if (progress != startProgress) {
          Context context = requireContext();
          long id = mResultDraw.templateModel.id;
          VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
          EventParams.Builder params = EventParams.builder();
          params.putObject("composition_id", Long.toString(id));
          params.putObject("size_before_change", Integer.toString(startProgress + 1));
          params.putObject("size_after_change", Integer.toString(progress + 1));
          manager.sendEvent("postprocessing_draw_change_width", params.getParams(), false);
        }
      }

    };
    radiusSeekBar.setOnSeekBarChangeListener(seekListener);
    collageView.setOnZoomChangeListener(new ZoomChangeListener(this));

    // These toolbar buttons live in the activity's toolbar panel, not in this fragment's layout.
    View toolbarPanel = activity.toolbarPanel;
    saveButton = toolbarPanel.findViewById(R.id.save);
    undoButton = toolbarPanel.findViewById(R.id.undo);
    redoButton = toolbarPanel.findViewById(R.id.redo);
    helpButton = toolbarPanel.findViewById(R.id.help);
    helpButton.setVisibility(View.VISIBLE);

    AppHelpers.padForNavigationBar(activity, view.findViewById(R.id.editor));
    brushButton = view.findViewById(R.id.ic_brush);
    eraserButton = view.findViewById(R.id.ic_eraser);
    cropButton = view.findViewById(R.id.ic_crop);
    cropButton.setVisibility(cropRect != null ? View.VISIBLE : View.GONE);
    playButton = view.findViewById(R.id.play);
    playButton.setVisibility(hasEditableSteps() ? View.VISIBLE : View.GONE);
    playButton.setOnLongClickListener(new PlayLongClickListener(this));
    handOverlay = view.findViewById(R.id.handOverlay);

    int resolvedIconColor = activity.getResolvedIconColor();
    AppHelpers.setImageTint(undoButton, resolvedIconColor);
    AppHelpers.setImageTint(redoButton, resolvedIconColor);
    AppHelpers.setImageTint(saveButton, resolvedIconColor);
    AppHelpers.setImageTint(helpButton, resolvedIconColor);
    AppHelpers.setImageTint(cropButton, resolvedIconColor);

    TooltipCompat.setTooltipText(saveButton,
        resources.getString(R.string.done));
    TooltipCompat.setTooltipText(undoButton,
        resources.getString(R.string.mask_undo));
    TooltipCompat.setTooltipText(redoButton,
        resources.getString(R.string.mask_redo));
    TooltipCompat.setTooltipText(brushButton,
        resources.getString(R.string.mask_brush));
    TooltipCompat.setTooltipText(cropButton,
        resources.getString(R.string.result_draw_crop_tutorial));
    TooltipCompat.setTooltipText(eraserButton,
        resources.getString(R.string.mask_eraser));
    saveButton.setOnClickListener(this);
    undoButton.setOnClickListener(this);
    redoButton.setOnClickListener(this);
    brushButton.setOnClickListener(this);
    eraserButton.setOnClickListener(this);
    cropButton.setOnClickListener(this);
    playButton.setOnClickListener(this);
    helpButton.setOnClickListener(this);
    // Runs before loadResultImage shows the lock frame. setLockFrame refreshes the toolbar again,
    // so the buttons end up disabled until the bitmap arrives.
    updateToolbarState();
    loadResultImage();
    cachedView = view;
    return view;
  }

  /**
   * Cancels a running save task and the pending image load, so neither one calls back into views
   * that are being destroyed.
   */
  @Override
  public void onDestroyView() {
    if (saveTask != null && !saveTask.isCancelled()) {
      saveTask.cancel(true);
    }
    if (imageTarget != null) {
      Glide.with(this).clear(imageTarget);
    }
    super.onDestroyView();
  }

  /**
   * Skips the tutorial and animates the hand onto the help button.
   */
  public final boolean dismissTutorial() {
    return skipTutorial(true);
  }

  /**
   * Acts only while the tutorial is running; otherwise it returns false. It returns whether a
   * scheduled playback was stopped, which lets onClick swallow the click. The hand animation needs
   * both keepPosition and a hand drawable.
   */
  public final boolean skipTutorial(boolean keepPosition) {
    if (mCurrentPainter.useDefaultActions) {
      Context context = requireContext();
      long id = mResultDraw.templateModel.id;
      String screenName = AnalyticsUtils.getComponentScreenName(requireActivity());
      VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
      EventParams.Builder params = EventParams.builder();
      params.putObject("composition_id", Long.toString(id));
      params.add("screen_name", screenName);
      manager.sendEvent("tutorial_skip", params.getParams(), false);
      mCurrentPainter.useDefaultActions = false;
      helpButton.clearAnimation();
      helpButton.setTranslationY(0);
      helpButton.setVisibility(View.VISIBLE);
      Drawable hand = mCurrentPainter.handDrawable;
      Rect rect = hand != null ? hand.getBounds() : null;
      if (keepPosition && rect != null) {
        // Move the hand from its last position onto the help button
        handOverlay.setTranslationY(rect.top);
        // This x offset places the hand at its last spot, measured from the right edge plus 50 dp.
        // The animation then slides it back to its layout position while fading it out.
        handOverlay
            .setTranslationX(rect.right - collageView.getWidth()
                + UtilsCommon.dpToPx(50));
        handOverlay.setAlpha(1);
        handOverlay.setVisibility(View.VISIBLE);
        handOverlay.animate().translationX(0).translationY(0).alpha(0)
            .setDuration(500).start();
        // After the hand arrives at 500 ms, the help button bounces down 16 dp.
        helpButton.animate()
            .translationY(UtilsCommon.dpToPx(16))
            .setDuration(700)
            .setStartDelay(500)
            .setInterpolator(
                new CustomBounceInterpolator())
            .start();
      }
      return stopPlayback();
    }
    return false;
  }

  /**
   * null takes the painter out of playback; startPlayback's last tick and stopPlayback both pass
   * it.
   */
  public void setPlaybackProgress(Integer value) {
    mCurrentPainter.playbackTime = value;
    collageView.invalidate();
  }

  /**
   * Returns false when nothing was scheduled, so callers can tell whether a click was used to stop
   * playback.
   */
  public final boolean stopPlayback() {
    Runnable runnable = playbackRunnable;
    if (runnable == null) {
      return false;
    }
    collageView.removeCallbacks(runnable);
    playbackRunnable = null;
    setPlaybackProgress(null);
    setPlayIcon(false);
    return true;
  }

  public final void runTutorial(boolean forceCrop) {
    // For example, on the first automatic run with a crop rect, crop is true: the event is
    // "demo_draw_crop", the tip toast is skipped and the flag is set.
    boolean crop = cropRect != null && (forceCrop || !tutorialShown);
    AnalyticsEvent.logTutorialShown(requireActivity(),
        crop ? "demo_draw_crop" : "demo_draw",
        Long.toString(mResultDraw.templateModel.id));
    startDrawingTutorial(!crop);
    if (crop) {
      tutorialShown = true;
      // At alpha 0 the lock frame is invisible but still visible to the toolbar logic, so save,
      // undo and redo stay disabled until HideTutorialRunnable runs 1.5 s later.
      setLockFrame(true, 0);
      collageView.postDelayed(new HideTutorialRunnable(this), 1500);
    }
  }

  /**
   * Showing fades the frame in to the given alpha over 500 ms, while hiding is immediate. The
   * toolbar is refreshed because the frame's visibility controls whether save, undo and redo are
   * enabled.
   */
  public final void setLockFrame(boolean visible, float alpha) {
    if (visible) {
      lockFrame.setAlpha(0);
      lockFrame.animate().alpha(alpha).setDuration(500).start();
    }
    lockFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
    updateToolbarState();
  }

  /**
   * Called after toggling, so the previous mode is the opposite of the current one. With clip
   * enabled, for example, it sends "blur" as before and "crop" as after. A first call sends null
   * as before. The key names are used exactly as the event expects.
   */
  public final void logCropModeSwitch(boolean first) {
    Context context = requireContext();
    long id = mResultDraw.templateModel.id;
    boolean isCropMode = mCurrentPainter.clipEnabled;
    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
    EventParams.Builder params = EventParams.builder();
    params.putObject("composition_id", Long.toString(id));
    params.add("brfore", first ? null : isCropMode ? "blur" : "crop");
    params.add("after", isCropMode ? "crop" : "blur");
    manager.sendEvent("postprocessing_draw_switch_mode", params.getParams(), false);
  }

  public final void setPlayIcon(boolean playing) {
    playButton.setImageResource(playing ? R.drawable.ic_stop : R.drawable.ic_play);
  }

  /**
   * true shows the preview instantly and cancels the pending hand-hiding runnable. false fades it
   * out over 700 ms. The animation is skipped only when alpha is already exactly at the target.
   */
  public final void showRadiusPreview(boolean fast) {
    if (UtilsCommon.isFragmentDead(this)) {
      return;
    }
    if (fast) {
      collageView.removeCallbacks(hideHandRunnable);
      updateRadiusPreview(currentRadius());
    }
    boolean visible = fast;
    if (radiusPreview.getAlpha() == (visible ? 1 : 0)) {
      return;
    }
    radiusPreview.animate()
        .alpha(visible ? 1 : 0)
        .setDuration(visible ? 0 : 700)
        .setInterpolator(
            new DecelerateInterpolator(4.0F))
        .start();
  }

  public final void showVideoPreviewToast() {
    ToolbarActivity activity = (ToolbarActivity) requireActivity();
    ToastCompat toast = Utils
        .makeToast(activity, R.string.result_draw_video_preview,
            ToastType.TIP);
    // Anchored to the bottom-left corner, offset 72 dp across and 116 dp up.
    toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, UtilsCommon.dpToPx(72),
        UtilsCommon.dpToPx(116));
    toast.show();
  }

  /**
   * Needs the saved URI string for the chosen mode. The collage bundle is copied before image_uri
   * is replaced, so the ResultDraw's own bundle stays unchanged. The share screen is started with
   * request 7867, so onActivityResult receives the watermark and download results. Only the image
   * path uses a shared-element transition.
   */
  public final void finishWithResult(boolean videoMode) {
    ResultDrawActivity activity = (ResultDrawActivity) requireActivity();
    activity.mApplyed = true;
    Uri uri = Uri.parse(videoMode ? mSavedVideoUriString : mSavedPhotoUriString);
    ProcessingResultEvent event = new ProcessingResultEvent(
        BaseEvent.nextRandom(),
        videoMode ? ProcessingResultEvent.Kind.VIDEO : ProcessingResultEvent.Kind.IMAGE,
        uri, null, UUID.randomUUID().toString(),
        new ArrayList<CompositionStep>(0), 0);
    Bundle bundle = mResultDraw.collageBundle;
    if (bundle != null) {
      bundle = new Bundle(mResultDraw.collageBundle);
      bundle.putParcelable("image_uri", uri);
    } else {
      bundle = null;
    }
    Intent intent = ShareActivity
        .createIntent(activity, BaseEvent.nextRandom(),
            activity.mTemplateModel, event, bundle, null,
            null, mWatermarkRemoved, mDownloadedUri,
            "result_draw", null, null, null);
    Context context = requireContext();
    long id = mResultDraw.templateModel.id;
    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
    EventParams.Builder params = EventParams.builder();
    params.putObject("composition_id", Long.toString(id));
    params.add("format", videoMode ? "mp4" : "jpg");
    manager.sendEvent("postprocessing_draw_done", params.getParams(), false);
    ToolbarActivity.withThemeExtra(getToolbarActivity(), intent);
    Bundle options = videoMode ? null
        : Utils.makeSceneTransitionOptions(activity, collageView);
    startActivityForResult(intent, 7867, options);
  }

  public final void updateToolbarState() {
    // While the lock frame is visible, save, undo and redo are disabled, and disabled buttons are
    // drawn at half opacity.
    boolean ready = lockFrame.getVisibility() != View.VISIBLE;
    brushButton.setChecked(!mInEraseMode);
    eraserButton.setChecked(mInEraseMode);
    cropButton.setChecked(mCurrentPainter.clipEnabled);
    // This only hides play when there are no steps. Showing it again is left to animatePlayButton.
    if (!hasEditableSteps()) {
      playButton.setVisibility(View.GONE);
    }
    saveButton.setEnabled(ready && hasEditableSteps());
    undoButton.setEnabled(ready && mCurrentPainter.canUndo());
    redoButton.setEnabled(ready && mCurrentPainter.canRedo());
    saveButton.setAlpha(saveButton.isEnabled() ? 1 : 0.5f);
    undoButton.setAlpha(undoButton.isEnabled() ? 1 : 0.5f);
    redoButton.setAlpha(redoButton.isEnabled() ? 1 : 0.5f);
    radiusPreview.setImageResource(mInEraseMode ? R.drawable.ic_mask_eraser : R.drawable.ic_mask_brush);
  }

  public final void toggleCropMode() {
    mCurrentPainter.clipEnabled = !mCurrentPainter.clipEnabled;
    applyCropRect();
    collageView.invalidate();
  }

  public final void applyCropRect() {
    // The crop overlay is shown only while clipping is enabled.
    collageView.setCropRectF(mCurrentPainter.clipEnabled ? cropRect : null);
  }

  /**
   * Showing grows the button from 30% scale around a 20 dp pivot while fading it in, and the first
   * showing also triggers the video toast. Hiding only fades and shrinks it; visibility stays
   * VISIBLE.
   */
  public final void animatePlayButton(boolean visible) {
    if (visible) {
      playButton.setAlpha(0);
      playButton.setPivotX(UtilsCommon.dpToPx(20));
      playButton.setPivotY(UtilsCommon.dpToPx(20));
      playButton.setScaleX(0.3f);
      playButton.setScaleY(0.3f);
      playButton.setVisibility(View.VISIBLE);
      playButton.animate()
          .alpha(1)
          .scaleX(1)
          .scaleY(1)
          .setDuration(500)
          .start();
      if (!videoPreviewShown) {
        showVideoPreviewToast();
        videoPreviewShown = true;
      }
    } else {
      playButton.animate()
          .alpha(0)
          .scaleX(0.3f)
          .scaleY(0.3f)
          .setDuration(500)
          .start();
    }
  }

  public final void updateRadiusPreview(float radius) {
    ViewGroup.LayoutParams layoutParams = radiusPreview.getLayoutParams();
    // Scales the radius by the painter's scale for the current draw matrix to get its on-screen
    // size.
    float scaledRadius = radius * mCurrentPainter.getScale(
        collageView.getDrawMatrix(false));
    // Rounds down to an even pixel count, with a minimum of 1. For example, 25.7 becomes 24.
    layoutParams.height = layoutParams.width = Math.max(1,
        ((int) (scaledRadius / 2)) * 2);
    // Small brushes fade out quadratically below the threshold
    radiusPreview.setImageAlpha(scaledRadius >= previewThreshold
        ? 255
        : Math.max(0,
            (int) (255 * (scaledRadius / previewThreshold) * (scaledRadius / previewThreshold))));
    radiusPreview.setLayoutParams(layoutParams);
  }

  /**
   * The inverse of the seek listener's mapping. A 63 dp radius gives a progress near 55. Radii
   * below 8 dp or at 108 dp and above fall back to progress 20 (28 dp), and the stored radius is
   * not changed until the user moves the bar.
   */
  public final void syncRadiusSeekBar() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Progress maps to a radius of (progress + 8) dp
    float radius = (mInEraseMode ? mEraseRadius : mBrushRadius) / metrics.density;
    int progress = (int) (radius - 8);
    if (progress < 0 || progress >= 100) {
      progress = 20;
    }
    radiusSeekBar.setProgress(progress);
    seekValueText
        .setText(Integer.toString(progress + 1));
  }
}
