/*
 * Photo picker for the stickers flow that reuses the camera chooser and adds analytics. onCreate
 * reads whether the picker was opened to change a photo, and onPhotoSelected reports that flag
 * together with the photo source, a timestamp, the camera facing and an id computed by
 * Utils.uriToMd5. Back presses and ready URIs are logged as events too.
 */
package com.velvador.photostudio.wastickers.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WAPhotoChooserActivity extends CameraPhotoChooserActivity {

    private static final String TAG = UtilsCommon.getTag(WAPhotoChooserActivity.class.getSimpleName());

    /**
     * False unless the launching intent carries the isChange extra set to true.
     */
    public boolean isChangeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            isChangeMode = intent.getBooleanExtra("isChange", false);
        }
    }

    @Override
    public void trackBackPressed(boolean hasSlider) {
        AnalyticsEvent.logStickersTabBackButton(this, "select_photo");
    }

    @Override
    public void onPhotoSelected(Uri photoUri, String id) {
        // Only the id "camera" counts as a camera shot; any other id is treated as a gallery pick
        // and logged through the inverted flag.
        boolean byCamera = "camera".equals(id);
        String nowString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Facing is reported only for camera shots; gallery picks send null.
        Boolean isFrontFacing = byCamera ? Boolean.valueOf(mIsLastFacingFront) : null;
        String photoId = Utils.uriToMd5(getApplicationContext(), photoUri);
        AnalyticsEvent.logStickersPhotoSelected(getApplicationContext(), !byCamera, nowString, isFrontFacing, isChangeMode, photoId);
    }

    @Override
    public void onPhotoUriReady(Context context, Uri uri) {
        AnalyticsEvent.logStickersTabProcessFailed(context, "no_face", null, null, AnalyticsEvent.ProcessingStage.Check, null, null, "start");
    }
}
