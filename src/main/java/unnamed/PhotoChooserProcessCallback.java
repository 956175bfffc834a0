/*
 * Callback for AsyncPhotoChooseProcessor bound to one PhotoChooserCameraPreviewFragment and photo
 * Uri. It acts only while the fragment is available, and hides progress and clears the pending Uri
 * before looking at the outcome. A non-null CropNRotateModel counts as success whatever the
 * throwable holds; only a null model takes the failure branch.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.fragments.PhotoChooserCameraPreviewFragment;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Handles the processed camera photo. On success it starts an upload and hands the model to the
 * client. On failure it logs the error and passes it to AppHelpers.showError.
 */
public final class PhotoChooserProcessCallback
        implements
        AsyncPhotoChooseProcessor.Callback {

    public final PhotoChooserCameraPreviewFragment fragment;
    public final Uri uri;

    public PhotoChooserProcessCallback(
            PhotoChooserCameraPreviewFragment fragment,
            Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public void onResult(
            CropNRotateModel cropNRotateModel,
            Throwable throwable) {
        PhotoChooserCameraPreviewFragment fragment =
                this.fragment;

        // A callback built with a null fragment throws NullPointerException here; an unavailable
        // fragment turns the whole result into a no-op, including the progress reset.
        Objects.requireNonNull(fragment);
        boolean nonContainerCallback = UtilsCommon.isFragmentUnavailable(fragment);
        if (!nonContainerCallback) {
            Context context =
                    fragment.requireContext();

            // Progress and the pending Uri are reset before the branch, so neither outcome has to
            // do it.
            fragment.setProgressVisible(false);

            fragment.setPendingUri(null);
            if (cropNRotateModel != null) {
                double sessionId =
                        fragment.getClient().getSessionId();

                ImageUriPair imageUriPair = cropNRotateModel.uriPair;

                TemplateModel template = fragment.mTemplate;

                // The processing type comes from the context and the fragment's current mTemplate,
                // so the analytics info matches the template active when the result arrives.
                AnalyticsInfo analyticsInfo =
                        AnalyticsInfo.create(
                                template,
                                AnalyticsEvent.ProcessingType.getProcessingType(context, template)
                        );

                // The upload starts before onPhotosSelected, tied to the client's current session
                // id, with stage UploadBg_1.
                CacheAndUpload.submitPair(
                        context,
                        sessionId,
                        imageUriPair,
                        false,
                        analyticsInfo,
                        AnalyticsEvent.ProcessingStage.UploadBg_1
                );

                // onPhotosSelected takes a list, so the single camera photo is passed as an
                // immutable one-element list.
                List<CropNRotateModel> singletonList = Collections.singletonList(cropNRotateModel);

                fragment.getClient()
                        .onPhotosSelected(
                                singletonList,
                                "camera",
                                null,
                                0,
                                null,
                                null,
                                null);
            } else {
                // A null throwable skips the NoFace event and still reaches AppHelpers.showError, which runs for
                // every failure.
                if (throwable instanceof NoFace) {
                    fragment.logNoFaceEvent(
                            context);
                }
                AppHelpers.showError(
                        context,
                        PhotoChooserCameraPreviewFragment.Companion.getTAG(),
                        throwable);
            }
        }
    }
}
