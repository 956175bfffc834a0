/*
 * Hosts the camera screen that hands captured or picked photos on to processing and the result
 * screen. onCreate reads the template and the "isChange" flag from the launching intent, and later
 * steps reuse them. onCaptureStarted opens the photo chooser with request code 17877.
 * returnSelectedImages starts processing and opens ResultActivity with request code 17876, and
 * onActivityResult reacts only to that code by advancing the photo chooser id. onPhotoSelected and
 * onPhotoUriReady only send analytics events.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PortraitCameraActivity extends CameraPhotoChooserActivity {
    public static final String LOG_TAG = UtilsCommon.getTag(PortraitCameraActivity.class.getSimpleName());

    /**
     * Read from the launching intent in onCreate; it is passed both to the photo chooser and to
     * processing, so it stays null if the extra is missing.
     */
    public TemplateModel template;
    public boolean isChange;

    @Override
    public Uri getOutputUri() {
        return Settings.getNeuroPortraitCameraOverlay(this);
    }

    @Override
    public int getStatusBarColor(Context context) {
        return ContextCompat.getColor(context, R.color.camera_status_color);
    }

    @Override
    public void onCaptureStarted() {
        // The chooser is told not to advance its id and that it came from the camera; CLEAR_TOP
        // reuses an existing chooser instance in the task instead of stacking a new one.
        final Intent newIntent = createPhotoChooserIntent(template);
        newIntent.putExtra("not_increment_photochooser_id", true);
        newIntent.putExtra("from_camera", true);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(newIntent, 17877);
        overridePendingTransition(R.anim.push_up_in, R.anim.none);
    }

    @Override
    public void returnSelectedImages(final List<? extends CropNRotateModel> models) {
        // Skips the work once the activity is closing or its state is saved, since starting an
        // activity for a result after that point is not allowed.
        if (!UtilsCommon.isFinishingOrDestroyed(PortraitCameraActivity.this) && !this.isStateSaved()) {
            try {
                // Copies the list into an array because both OpeProcessor and ResultActivity take
                // CropNRotateModel[].
                final CropNRotateModel[] models2 = models.toArray(new CropNRotateModel[models.size()]);
                // The current inherited sessionId labels this processing run and the
                // ResultActivity. A new random id is then stored, so the next selection cannot
                // reuse the id of a run already in flight.
                final double initialSessionId = sessionId;
                sessionId = BaseEvent.nextRandom();
                OpeProcessor.startApplyProcessing(PortraitCameraActivity.this, initialSessionId, template, models2);
                final AdType adType = AdType.NONE;
                final boolean neurostyle = false;
                final Intent intent = ResultActivity.newIntent(PortraitCameraActivity.this, initialSessionId, template, models2, adType, neurostyle);
                applyExtraTheme(intent);
                startActivityForResult(intent, 17876);
                markLaunched();
            } catch (Throwable e) {
                Log.e(LOG_TAG, "onImageSelected", e);
            }
        }
    }

    @Override
    public void onPhotoUriReady(Context context, Uri uri) {
        AnalyticsEvent.logStickersTabProcessFailed(context, "no_face", null, null, AnalyticsEvent.ProcessingStage.Check,
                null, null, "start");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17876 is the request code used for ResultActivity above, so the chooser id advances only
        // after a result screen returns.
        if (requestCode == 17876) {
            AnalyticsDeviceInfo.incrementPhotoChooserId(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is no template to process, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }
        template = intent.getParcelableExtra(TemplateModel.EXTRA);
        isChange = intent.getBooleanExtra("isChange", false);
    }

    public void logSelectPhoto(boolean isClick) {
        AnalyticsEvent.logStickersTabBackButton(this, "select_photo");
    }

    @Override
    public void onPhotoSelected(Uri photoUri, String source) {
        // Any source other than "camera" counts as gallery; for example, "gallery" or a null
        // source both give true.
        final boolean isGallery = !"camera".equals(source);

        final String timestampString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        final String imageHash = Utils.uriToMd5(getApplicationContext(), photoUri);
        // Camera facing has no meaning for a gallery pick, so it is sent as null there; otherwise
        // the inherited last-facing flag is used.
        Boolean isFront = isGallery ? null : mIsLastFacingFront;

        AnalyticsEvent.logStickersPhotoSelected(getApplicationContext(), isGallery, timestampString, isFront, isChange, imageHash);
    }

    public Intent createPhotoChooserIntent(TemplateModel template) {
        return NewPhotoChooserActivity.createCameraIntent(this, template, false);
    }
}
