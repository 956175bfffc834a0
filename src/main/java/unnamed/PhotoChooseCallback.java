/*
 * Receives the result of an asynchronous photo choice for PhotoChooserPagerFragment. On a model it
 * submits the image pair to CacheAndUpload with the session id, the multi-photo flag and analytics
 * info for the template, then adds the photo with source "camera". With no model, only a throwable
 * leads to an error display. Results are dropped when the fragment is unavailable.
 */
package unnamed;

import android.content.Context;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;

public final class PhotoChooseCallback implements AsyncPhotoChooseProcessor.Callback {
    public final PhotoChooserPagerFragment fragment;

    public PhotoChooseCallback(PhotoChooserPagerFragment photoChooserPagerFragment) {
        this.fragment = photoChooserPagerFragment;
    }

    @Override
    public final void onResult(CropNRotateModel cropNRotateModel, Throwable throwable) {
        PhotoChooserPagerFragment photoChooserPagerFragment = this.fragment;
        if (!UtilsCommon.isFragmentUnavailable(photoChooserPagerFragment)) {
            Context context = photoChooserPagerFragment.requireContext();
            // The pending selection is cleared before branching, so it is also cleared on error
            // and when both arguments are null.
            photoChooserPagerFragment.setPendingSelection(null, null);
            // A model takes precedence: if both a model and a throwable arrive, the throwable is
            // ignored and no error is shown.
            if (cropNRotateModel != null) {
                double sessionId = photoChooserPagerFragment.getSessionId();
                ImageUriPair imageUriPair = cropNRotateModel.uriPair;
                boolean checkRequired = photoChooserPagerFragment.isMultiPhotoTemplate();
                AnalyticsInfo analyticsInfo = AnalyticsInfo.create(photoChooserPagerFragment.mTemplate, AnalyticsEvent.ProcessingType.getProcessingType(context, photoChooserPagerFragment.mTemplate));
                // The upload is submitted with the current session id and stage UploadBg_1 before
                // addPhotos runs.
                CacheAndUpload.submitPair(context, sessionId, imageUriPair, checkRequired, analyticsInfo, AnalyticsEvent.ProcessingStage.UploadBg_1);
                photoChooserPagerFragment.addPhotos(Collections.singletonList(cropNRotateModel), "camera", null, 0, null, null, null);
            }
            else if (throwable != null) {
                AppHelpers.showError(context, PhotoChooserPagerFragment.TAG, throwable);
            }
        }
    }
}
