/*
 * Camera screen of the web flow that hands photos back to its caller. Photos it returns go through
 * the cache-and-upload dialog, whose callback sets the result and finishes. Results arriving under
 * request 17877 are forwarded as this screen's result directly. The session id and two flags come
 * from the launch intent, are read once in onCreate and survive recreation through saved state.
 * The chooser it opens is marked as coming from the camera, so closing that chooser leads back
 * here.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.fragments.WaitCacheNUploadDialogFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPortraitCameraActivity extends PortraitCameraActivity {
  public final WaitCacheNUploadDialogFragment.Callback chooserCallback =
      new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public boolean handleBack() {
          return false;
        }

        @Override
        public boolean handleError(final Throwable throwable) {
          return false;
        }

        @Override
        public void onSuccess(ArrayList<CropNRotateModel> tempTempModels) {
          // The upload may finish after this screen has started closing; in that case no result is
          // set.
          if (UtilsCommon.isFinishingOrDestroyed(WebPortraitCameraActivity.this)) return;

          CropNRotateModel[] models = tempTempModels.toArray
              (new CropNRotateModel[tempTempModels.size()]);

          final Intent data = new Intent();
          data.putExtra(CropNRotateModel.TAG, models);

          WebPortraitCameraActivity.this.setResult(RESULT_OK, data);
          WebPortraitCameraActivity.this.finish();
        }
      };
  @State public double mSessionId;
  @State public boolean mShowCrop;
  @State public boolean mStartedFromGallery;

  public static Intent createIntent(final Context context, final TemplateModel template,
                                    boolean showCrop, boolean startedFromGallery) {
    final Intent intent = new Intent(context, WebPortraitCameraActivity.class);

    final Bundle extras = new Bundle();
    extras.putParcelable(TemplateModel.EXTRA, template);
    // Each launch draws a fresh random session id; onCreate falls back to another random one if
    // this extra is missing.
    extras.putDouble("session_id", BaseEvent.nextRandom());
    extras.putBoolean("show_crop", showCrop);
    extras.putBoolean("started_from_gallery", startedFromGallery);
    intent.putExtras(extras);

    return intent;
  }

  @Override
  public void handleBack(boolean fromBack) {
    // When opened from the chooser, back just closes the camera so the chooser underneath shows
    // again.
    if (mStartedFromGallery) {

      finish();
    } else {
      super.handleBack(fromBack);
    }
  }

  @Override
  public void returnSelectedImages(final List<? extends CropNRotateModel> cropNRotateModels) {
    // After state is saved the upload dialog is not started, so the selection is dropped.
    if (UtilsCommon.isFinishingOrDestroyed(this) || isStateSaved()) return;

    final CropNRotateModel[] modelsArray =
        cropNRotateModels.toArray(new CropNRotateModel[cropNRotateModels.size()]);

    WaitCacheNUploadDialogFragment.newInstance(
        this, true, mSessionId, modelsArray, chooserCallback);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 17877) {
      // The result code is not checked; only the presence of the models extra decides whether they
      // are forwarded.
      if (data == null || data.getExtras() == null) return;

      if (data.hasExtra(CropNRotateModel.TAG)) {
        final CropNRotateModel[] cropNRotateModels =
            Utils.getParcelableArrayFromBundle(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);

        final Intent resultIntent = new Intent();
        resultIntent.putExtra(CropNRotateModel.TAG, cropNRotateModels);
        setResult(RESULT_OK, resultIntent);
        finish();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent getIntent = getIntent();
    if (getIntent == null) {
      finish();
      return;
    }

    // On recreation the restored values are kept instead of the intent's.
    if (savedInstanceState == null) {
      mSessionId = getIntent.getDoubleExtra("session_id", BaseEvent.nextRandom());
      mShowCrop = getIntent.getBooleanExtra("show_crop", false);
      mStartedFromGallery = getIntent.getBooleanExtra("started_from_gallery", false);
    }
  }

  @Override
  public Intent createPhotoChooserIntent(final TemplateModel template) {
    // Sets fromNeuroCamera and useNeuroCamera to true and startCamera to false, so the chooser's
    // back and camera tile finish it and fall back to this screen.
    return WebPhotoChooserActivity.createIntent(
        this, template, true, mShowCrop, true, false);
  }
}
