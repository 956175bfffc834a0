/*
 * Photo-picking screen of the web processing flow. The user picks a photo in a chooser fragment,
 * and it goes either to the crop screen or straight to the cache-and-upload dialog; the resulting
 * models go back to the caller through finishWithModels. Launch flags from createIntent decide the
 * route: showCrop picks crop or upload, and fromNeuroCamera and useNeuroCamera decide whether back
 * and the camera tile close this screen or open the web camera. One session id is created on first
 * launch, survives recreation, and is passed to the fragment, the crop screen and the upload
 * dialog. Results from the camera (7628) and crop (7684) requests also end here.
 */
package com.velvador.photostudio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.activities.portrait.WebPhotoChooserActivityPortrait;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.fragments.ConstructorPhotoChooserFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.fragments.WaitCacheNUploadDialogFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPhotoChooserActivity extends ToolbarActivity
    implements PhotoChooserPagerFragment.PhotoChooserListener,
               PhotoChooserPagerFragment.OnCameraClickProcessor {
  public static final String logTag = UtilsCommon.getLogTag(WebPhotoChooserActivity.class.getSimpleName());
  private static final String EXTRA_FROM_NEURO_CAMERA = "from_neuro_camera";
  private static final String EXTRA_SHOW_CROP = "show_crop";
  private static final String EXTRA_USE_NEURO_CAMERA = "use_neuro_camera";
  private static final String EXTRA_START_CAMERA = "start_camera";
  /**
   * Holds -1 only until onCreate: a first launch replaces it with a random id, and a recreated
   * screen keeps the saved one.
   */
  @State public double mSessionId = -1;
  /**
   * These three flags are copied from the intent extras in onCreate; showCrop defaults to true and
   * the other two to false.
   */
  public boolean fromNeuroCamera;
  public boolean showCrop;
  public boolean useNeuroCamera;
  public TemplateModel template;
  public final WaitCacheNUploadDialogFragment.Callback chooserCallback =
      new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public boolean handleBack() {
          return false;
        }

        @Override
        public boolean handleError(Throwable throwable) {
          return false;
        }

        @Override
        public void onSuccess(ArrayList<CropNRotateModel> tempTempModels) {
          // The upload can complete after the screen has started closing; in that case the models
          // are dropped and no result is set.
          if (UtilsCommon.isFinishingOrDestroyed(WebPhotoChooserActivity.this)) return;

          CropNRotateModel[] models = tempTempModels.toArray
              (new CropNRotateModel[tempTempModels.size()]);

          finishWithModels(models);
        }
      };
  public Toolbar toolbar;

  /**
   * Picks the portrait subclass when Utils.shouldHoldPortrait is true. The extra keys here must match
   * the ones read in onCreate.
   */
  public static Intent createIntent(Context context, TemplateModel template,
                                    boolean fromNeuroCamera, boolean showCrop,
                                    boolean useNeuroCamera, boolean startCamera) {
    final Class<? extends Activity> clazz =
        Utils.shouldHoldPortrait(context) ? WebPhotoChooserActivityPortrait.class : WebPhotoChooserActivity.class;
    final Intent intent = new Intent(context, clazz);
    final Bundle extras = new Bundle();
    extras.putParcelable(TemplateModel.EXTRA, template);
    extras.putBoolean(EXTRA_FROM_NEURO_CAMERA, fromNeuroCamera);
    extras.putBoolean(EXTRA_SHOW_CROP, showCrop);
    extras.putBoolean(EXTRA_USE_NEURO_CAMERA, useNeuroCamera);
    extras.putBoolean(EXTRA_START_CAMERA, startCamera);
    intent.putExtras(extras);

    return intent;
  }

  @Override
  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  public int getBaseLayoutRes() {
    return -1;
  }

  @Override
  public int getContentContainerLayoutRes() {
    return R.layout.web_photo_chooser_content_container;
  }

  /**
   * Called by the back listener set in onCreate once the pager has declined the press. A screen
   * opened from the camera just closes and returns there. A gallery-first flow with the web camera
   * enabled opens the camera instead of closing. Otherwise it returns false and leaves the press
   * unhandled.
   */
  public boolean handleBackPressed() {
    if (fromNeuroCamera) {

      finish();
      return true;
    }

    if (useNeuroCamera) {

      startActivityForResult(WebPortraitCameraActivity.createIntent(this, template,
                                                                    showCrop, true), 7628);
      return true;
    }

    return false;
  }

  /**
   * The pager's camera tile. Opened from the camera, this screen finishes and returns there;
   * otherwise the web camera opens as from the gallery (request 7628). True tells the pager the
   * click is handled.
   */
  @Override
  public boolean onCameraClick() {
    // A click that races with closing is reported as unhandled.
    if (UtilsCommon.isFinishingOrDestroyed(this)) return false;

    if (fromNeuroCamera) {
      finish();
      return true;
    }

    startActivityForResult(WebPortraitCameraActivity.createIntent(this, template,
                                                                  showCrop, true), 7628);
    return true;
  }

  @Override
  public void updateTitle() {
    showIconButton(R.drawable.stckr_ic_close);
  }

  @Override
  public void onPhotosSelected(List<CropNRotateModel> tempModels, String source, ImageView view,
                              int position, String sessionMaskId, String closeMethod,
                              String selectionFlow) {
    if (UtilsCommon.isFinishingOrDestroyed(this)) return;

    // The upload path needs the network, so an offline selection only shows a toast and keeps the
    // chooser open.
    if (!UtilsCommon.isNetworkAvailable(this)) {
      Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
      return;
    }

    // Only the first model feeds the analytics event, so the list must not be empty; all models
    // are still passed on below.
    final CropNRotateModel tempModel = tempModels.get(0);

    AnalyticsEvent.logPhotoSelected(
        this,
        template.legacyId,
        source,
        Utils.getUriSource(this, tempModel.uriPair.source.uri),
        AnalyticsEvent.PhotoSelectedFor.Web,
        0,
        position,
        sessionMaskId,
        closeMethod,
        null
                     );

    final Pair<View, String>[] sharedViews;
    // Camera shots and selections without a source view get no shared-element transition.
    // Otherwise the tapped image is shared under the transition name, so with crop on, a tapped
    // thumbnail animates into the crop screen.
    if ("camera".equals(source) || view == null) {

      sharedViews = null;
    } else {

      sharedViews = new Pair[] {
          new Pair<>(view, getString(R.string.transition_image_name))
      };
    }

    // A failure while starting the next step is only logged, and the chooser stays open for
    // another try.
    try {

      startCropOrUpload(tempModels.toArray(new CropNRotateModel[tempModels.size()]), sharedViews);
    } catch (Throwable throwable) {
      Log.e(logTag, "onImageSelected", throwable);
    }
  }

  /**
   * Returns the models under CropNRotateModel.TAG as an OK result. The slide animation is set
   * right after finish() so that it applies to this closing transition.
   */
  public final void finishWithModels(CropNRotateModel[] models) {
    final Intent data = new Intent();
    data.putExtra(CropNRotateModel.TAG, models);

    setResult(RESULT_OK, data);
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  @Override
  @SafeVarargs
  public final void onPhotosSelectedWithTransition(
      final List<CropNRotateModel> tempModels, final Pair<View, String>... sharedViews) {

    try {

      startCropOrUpload(tempModels.toArray(new CropNRotateModel[tempModels.size()]), sharedViews);
    } catch (Throwable throwable) {
      Log.e(logTag, "onImageSelected", throwable);
    }
  }

  public void startCropOrUpload(CropNRotateModel[] cropNRotateModels,
                                Pair<View, String>[] sharedViews) {
    // Once state is saved, neither the crop screen nor the upload dialog is started, so the
    // selection is ignored and the user has to pick again.
    if (UtilsCommon.isFinishingOrDestroyed(this) || isStateSaved()) return;

    // With crop on, the crop screen runs under request 7684 and its models arrive in
    // onActivityResult.
    if (showCrop) {

      Intent intent = CropNRotateActivity.createIntent(
          this, mSessionId, template, cropNRotateModels.length, cropNRotateModels, true);

      final Bundle options = Utils.makeTransitionBundle(this, sharedViews);
      applyExtraTheme(intent);
      startActivityForResult(intent, 7684, options);
    } else {

      // With crop off, the upload runs here, and chooserCallback.onSuccess finishes this screen
      // with the uploaded models.
      WaitCacheNUploadDialogFragment.newInstance(
          this, true, mSessionId, cropNRotateModels, chooserCallback);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Camera results need only the models extra; the result code is not checked, so a camera
    // closed without extras leaves the chooser open.
    if (requestCode == 7628) {
      if (data == null || data.getExtras() == null) return;

      if (data.hasExtra(CropNRotateModel.TAG)) {
        final CropNRotateModel[] cropNRotateModels =
            Utils.getParcelableArrayFromBundle(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        finishWithModels(cropNRotateModels);
      }
    } else if (requestCode == 7684) {
      // Crop results are used only on RESULT_OK, so backing out of crop returns to the chooser.
      if (resultCode == Activity.RESULT_OK && data != null
          && data.hasExtra(CropNRotateModel.TAG)) {
        final CropNRotateModel[] models =
            Utils.getParcelableArrayFromBundle(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);

        finishWithModels(models);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null) mSessionId = BaseEvent.nextRandom();

    Intent getIntent = getIntent();

    template = getIntent.getParcelableExtra(TemplateModel.EXTRA);

    // Without a template nothing can be routed, so the screen reports the problem and closes; the
    // return skips the rest of setup.
    if (template == null) {
      Log.e(logTag, "Template is null!");
      AnalyticsUtils.logMessage(
          "savedInstanceState=" + (savedInstanceState == null
              ? "null"
              : savedInstanceState.toString()));
      AnalyticsUtils.reportException(new NullPointerException("this.mTemplate = null"), this);
      finish();
      return;
    }

    fromNeuroCamera = getIntent.getBooleanExtra(EXTRA_FROM_NEURO_CAMERA, false);
    showCrop = getIntent.getBooleanExtra(EXTRA_SHOW_CROP, true);
    useNeuroCamera = getIntent.getBooleanExtra(EXTRA_USE_NEURO_CAMERA, false);
    final boolean startCamera = getIntent.getBooleanExtra(EXTRA_START_CAMERA, false);

    toolbar = findViewById(R.id.action_toolbar);
    // Swallow all touches on the toolbar
    toolbar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Back is passed to the pager inside the chooser fragment first, then to handleBackPressed.
    // Returning true consumes it.
    backPressedListener = new BaseActivity.OnBackPressedListener() {
      @Override
      public boolean handleBackPressed(boolean isKeyEventOrNavButton) {
        if (UtilsCommon.isFinishingOrDestroyed(WebPhotoChooserActivity.this)) return false;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragmentContent = fragmentManager.findFragmentById(R.id.content_frame);

        if (fragmentContent != null && fragmentContent instanceof
                                           ConstructorPhotoChooserFragment) {
          final ConstructorPhotoChooserFragment contentFragment =
              ((ConstructorPhotoChooserFragment) fragmentContent);

          final PhotoChooserPagerFragment pagerFragment =
              contentFragment.getPagerFragment();

          if (pagerFragment != null && pagerFragment.handleBackPress()) {
            return true;
          }
        }

        // Then the screen's own back handling (camera return) is tried.
        return WebPhotoChooserActivity.this.handleBackPressed();
      }
    };

    // Stays null when no chooser fragment is reused or created, and that disables the camera
    // auto-start below.
    ConstructorPhotoChooserFragment contentFragment = null;

    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment fragmentContent = fragmentManager.findFragmentById(R.id.content_frame);


    // After recreation the fragment manager already holds the chooser fragment, so it is reused
    // rather than replaced.
    if (fragmentContent instanceof ConstructorPhotoChooserFragment) {
      contentFragment = ((ConstructorPhotoChooserFragment) fragmentContent);
    } else {
      final FragmentTransaction transactionPush = fragmentManager.beginTransaction();
      // Any other fragment in the frame is removed in the same transaction.
      if (fragmentContent != null) {
        transactionPush.remove(fragmentContent);
        fragmentContent.getTag();
      }

      final String tag = ConstructorPhotoChooserFragment.TAG;
      // If a fragment with this tag already exists outside the frame, no new one is created and
      // the transaction is never committed.
      if (fragmentManager.findFragmentByTag(tag) == null) {
        contentFragment = new ConstructorPhotoChooserFragment();
        final Bundle args = new Bundle();
        args.putDouble("session_id", mSessionId);
        args.putParcelable(TemplateModel.EXTRA, template);
        contentFragment.setArguments(args);
        transactionPush
            .replace(R.id.content_frame, contentFragment, tag);

        transactionPush.commitAllowingStateLoss();
      }
    }

    // The auto-start runs only on a first launch, so recreation does not reopen the camera. It is
    // posted to the main looper so it runs after the transaction committed above; if the pager
    // does not exist yet, no capture starts.
    if (startCamera && contentFragment != null && savedInstanceState == null) {
      final ConstructorPhotoChooserFragment finalContentFragment = contentFragment;
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          final PhotoChooserPagerFragment pagerFragment =
              finalContentFragment.getPagerFragment();

          if (pagerFragment != null) pagerFragment.captureImage2();
        }
      });
    }
  }
}
