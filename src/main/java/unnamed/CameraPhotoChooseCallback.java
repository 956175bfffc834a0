/*
 * Handles the outcome of asynchronous photo processing for the camera photo chooser. On success it
 * submits the processed uri pair for caching and upload, with analytics tagged by the default
 * model, and then hands the model to the activity as a one-item selection. On failure it shows the
 * error, first passing the original uri back to the activity when no face was found. The pending
 * selected uri and source are cleared before either branch.
 */
package unnamed;

import android.net.Uri;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;

public final class CameraPhotoChooseCallback implements AsyncPhotoChooseProcessor.Callback {
    public final CameraPhotoChooserActivity activity;
    public final Uri uri;

    public CameraPhotoChooseCallback(CameraPhotoChooserActivity proxy, Uri uri) {
        activity = proxy;
        this.uri = uri;
    }

    @Override
    public final void onResult(CropNRotateModel model, Throwable error) {
        CameraPhotoChooserActivity proxy = activity;

        // Results that arrive after the activity started finishing are dropped, which leaves its
        // progress indicator and pending fields untouched.
        if (UtilsCommon.isActivityFinishing(proxy)) {
            return;
        }

        proxy.showProgress(false);

        proxy.mPendingSelectedUri = null;
        proxy.mPendingSelectedSource = null;

        if (model != null) {
            CacheAndUpload.submitPair(
                    proxy,
                    proxy.sessionId,
                    model.uriPair,
                    false,
                    AnalyticsInfo.create(
                            CameraPhotoChooserActivity.DEFAULT_MODEL,
                            AnalyticsEvent.ProcessingType.getProcessingType(proxy, CameraPhotoChooserActivity.DEFAULT_MODEL)
                    ),
                    AnalyticsEvent.ProcessingStage.UploadBg_1
            );
            proxy.handleSelectedImages(Collections.singletonList(model));
            return;
        }

        // For a NoFace error the raw uri still goes to onPhotoUriReady, and because nothing
        // returns here, the error dialog is shown as well.
        if (error instanceof NoFace) {
            proxy.onPhotoUriReady(proxy, uri);
        }

        AppHelpers.showError(proxy, CameraPhotoChooserActivity.TAG3, error);
    }
}
