/*
 * Turns the images chosen for a template into ImageProcessModel entries, pairing each local source
 * with a copy already on the server. processImages first tries the recent-upload records, then
 * waits on CacheAndUpload. It then queues uploads for images still lacking a remote copy and waits
 * again. Finally it checks that each server copy is reachable and re-uploads those that are not.
 * All waits share one timeout budget, and a cancelled coroutineOrThread between steps makes
 * processImages return null.
 */
package com.velvador.photostudio.services.processing;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.UploaderError;
import com.velvador.photostudio.exceptions.NoPhotoUploadedException;
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.RemoteRecentCheckerService;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class ImageProcessModelProvider {
    public final Context context;
    public final CoroutineOrThread coroutineOrThread;
    /**
     * Shared uploader, obtained once per provider; processImages queues tasks on it and blocks in
     * awaitUploads.
     */
    public final CacheAndUpload cacheAndUpload;

    public ImageProcessModelProvider(Context context, CoroutineOrThread coroutineOrThread) {
        this.context = context;
        this.coroutineOrThread = coroutineOrThread;
        this.cacheAndUpload = CacheAndUpload.getInstance(context);
    }

    /**
     * Builds one model per input, in the same order, or returns null as soon as any input has no
     * server copy. For each input it looks in uploadedImages first, then in the recent-images
     * store, then at the pair's own remote URI. It also writes back into imageUriPairs, replacing
     * entries whose source size was unknown.
     */
    public static ImageProcessModel[] buildImageProcessModels(Context context,
                                                              TemplateModel template,
                                                              CropNRotateModel[] imageUriPairs,
                                                              Map<Uri, SizedImageUri> uploadedImages) {

        RecentImageSource recents = RecentImageSource.getInstance(context);

        ImageProcessModel[] result = new ImageProcessModel[imageUriPairs.length];

        for (int i = 0; i < imageUriPairs.length; i++) {
            SizedImageUri target;

            CropNRotateModel model = imageUriPairs[i];

            // Takes a missing source size from the stored original image. The rebuilt model
            // replaces the caller's array entry, so later passes keep the size.
            if (model.uriPair.source.size == null) {
                SizedImageUri origin = recents.getOriginalImage(model.uriPair.source.uri);
                if (origin != null && origin.size != null) {
                    SizedImageUri updatedSource = new SizedImageUri(model.uriPair.source.uri, origin.size);
                    model = imageUriPairs[i] = new CropNRotateModel(
                            new ImageUriPair(updatedSource, model.uriPair.cache, model.uriPair.remote, model.uriPair.mCelebrity),
                            model.cropNRotate, model.isResult(), model.isFixed(), model.altMasks
                    );
                }
            }

            // The assignment inside the condition picks the uploaded copy. A null map, a missing
            // entry or an empty URI all fall back to recents.
            if (uploadedImages == null ||
                    (target = uploadedImages.get(model.uriPair.source.uri)) == null ||
                    UtilsCommon.isEmptyUri(target.uri)) {

                target = recents.getRecentImage(model.uriPair.source.uri);
                if (target == null) {
                    if (model.uriPair.remote == null || UtilsCommon.isEmptyUri(model.uriPair.remote.uri)) {
                        return null;
                    }
                    // The remote fallback keeps the pair's crop as given, even when it is null.
                    // The path below fills a null crop from the template instead.
                    result[i] = new ImageProcessModel(
                            model.uriPair.source, model.uriPair.remote,
                            model.cropNRotate.cropRect, model.cropNRotate.rotateDegrees, model.cropNRotate.flip, model.altMasks,
                            model.isFixed()
                    );
                    continue;
                }
            }
            RectF crop = model.cropNRotate.cropRect;
            // With no user crop, the template picks a crop for slot i based on the size of the
            // server copy.
            if (crop == null) {
                crop = template.getBestCrop(i, target.size);
            }
            result[i] = new ImageProcessModel(
                    imageUriPairs[i].uriPair.source, target, crop,
                    model.cropNRotate.rotateDegrees, model.cropNRotate.flip, model.altMasks,
                    model.isFixed()
            );
        }
        return result;
    }

    public final boolean isCancelled() { return coroutineOrThread.isCancelled(); }

    /**
     * Returns models ready for processing, null when cancelled, or throws when uploads were
     * interrupted or never produced every image. attempt matters only at 5, where a failed
     * reachability check stops all further checks.
     */
    public ImageProcessModel[] processImages(double instanceId,
                                             TemplateModel template,
                                             CropNRotateModel[] imageUriPairs,
                                             AnalyticsInfo analyticsInfo,
                                             int attempt
    ) throws Throwable {
        final Context context = this.context;
        long timeOutMs = OpeProcessor.UPLOAD_TIMEOUT_MS;
        // Passing null means only the recent-images store and existing remote URIs are consulted.
        ImageProcessModel[] models = buildImageProcessModels(context, template, imageUriPairs, null);
        boolean uploadCompleted = false;
        if (UtilsCommon.isEmptyArray(models)) {
            if (isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
                return null;
            }
            Log.v(OpeProcessor.TAG, "Ok, we have no all images uploaded, let's ask uploader");
            // The event is sticky, so a subscriber registering later still sees the uploading
            // state for this session.
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(instanceId, ProcessingProgressState.UPLOADING, 0, 0));
            if (isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
                return null;
            }
            // For example, with a 60000 ms budget and 45000 ms spent waiting, the next wait gets
            // 15000 ms, or MIN_UPLOAD_TIMEOUT_MS if that is larger.
            long beforeWaiting = System.currentTimeMillis();
            Map<Uri, SizedImageUri> uploadedImages;
            // Returns the images uploaded so far; null means the wait was interrupted, which
            // aborts processing.
            uploadedImages = cacheAndUpload.awaitUploads(timeOutMs);
            if (uploadedImages == null) {
                Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
            } else {
                long afterWaiting = System.currentTimeMillis();
                long timePassed = afterWaiting - beforeWaiting;
                // The time already spent waiting is taken off the remaining budget
                timeOutMs = Math.max(OpeProcessor.MIN_UPLOAD_TIMEOUT_MS, timeOutMs - timePassed);
            }
            if (isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
                return null;
            }
            models = buildImageProcessModels(context, template, imageUriPairs, uploadedImages);
            if (isCancelled()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
                return null;
            }
            if (UtilsCommon.isEmptyArray(models)) {
                // Pairs that already have a non-empty remote URI are not queued again.
                for (CropNRotateModel imageUriPair : imageUriPairs) {
                    if (imageUriPair.uriPair.remote == null || UtilsCommon.isEmptyUri(imageUriPair.uriPair.remote.uri)) {
                        cacheAndUpload.pushCacheTask(
                                instanceId,
                                imageUriPair.uriPair,
                                false,
                                analyticsInfo,
                                AnalyticsEvent.ProcessingStage.Upload_1
                        );
                    }
                }
                beforeWaiting = System.currentTimeMillis();
                uploadedImages = cacheAndUpload.awaitUploads(timeOutMs);
                if (uploadedImages == null) {
                    Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
                    throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
                } else {
                    long afterWaiting = System.currentTimeMillis();
                    long timePassed = afterWaiting - beforeWaiting;
                    timeOutMs = Math.max(OpeProcessor.MIN_UPLOAD_TIMEOUT_MS, timeOutMs - timePassed);
                }
                if (isCancelled()) {
                    Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
                    return null;
                }
                models = buildImageProcessModels(context, template, imageUriPairs, uploadedImages);
                if (UtilsCommon.isEmptyArray(models)) {
                    // An uploader error from this same session that counts as a server error is
                    // rethrown as it is. Any other cause becomes NoPhotoUploadedException.
                    UploaderError uploaderError = EventBus.getDefault().getStickyEvent(UploaderError.class);
                    if (uploaderError != null && uploaderError.sessionId == instanceId && ProcessingServerErrorDialogFragment.isServerError(uploaderError.error)) {
                        throw uploaderError.error;
                    }
                    throw new NoPhotoUploadedException();
                }
            }
            // Records that the UPLOADING event has already been posted, so it is not posted a
            // second time below.
            uploadCompleted = true;
        }
        List<ImageUriPair> syncRecentsRequired = new ArrayList<>();
        OkHttpClient client = OkHttpUtils.getDefaultClient(context);
        checkLoop:
        for (ImageProcessModel model : models) {
            AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Check_1;
            // Up to three attempts to verify that the uploaded image is still on the server
            for (int i = 0; i <= 2; i++) {
                boolean found = false;
                Uri target;
                try {
                    target = null;
                    if (model.target != null) {
                        target = model.target.uri;
                    }

                    found = RemoteRecentCheckerService.isUriReachable(
                            context, client,
                            target,
                            analyticsInfo, stage
                    );
                } catch (Throwable th) {
                    // Only a thrown error is retried. After the first and second errors, the error
                    // is reported, the thread sleeps one second and the analytics stage advances
                    // from Check_1 to Check_2 to Check_3. A third error falls through as not
                    // reachable, just like a plain not-found result.
                    if (i < 2) {
                        th.printStackTrace();
                        AnalyticsUtils.reportException(th, context);
                        try {
                            Thread.sleep(1000);
                        } catch (Throwable ignored) { }
                        switch (stage) {
                            case Check_1:
                                stage = AnalyticsEvent.ProcessingStage.Check_2;
                                break;
                            case Check_2:
                                stage = AnalyticsEvent.ProcessingStage.Check_3;
                                break;
                        }
                        continue;
                    }
                }
                // The copy is reachable, so this model is kept and the next one is checked.
                if (found) {
                    break;
                }
                target = null;
                if (model.target != null) {
                    target = model.target.uri;
                }

                if (!UtilsCommon.isEmptyUri(target)) {
                    // Clears the stale URI from recents so the final rebuild cannot pick it up
                    // again.
                    RecentImageSource.getInstance(context).clearUri(target);
                }

                // On attempt 5 the list is set to null and checking stops for all remaining
                // models.
                if (attempt == 5) {
                    syncRecentsRequired = null;
                    break checkLoop;
                }
                // The queued pair carries only the source, with no cache or remote URI.
                syncRecentsRequired.add(new ImageUriPair(model.source, null, null, null));
                break;
            }
        }
        // No unreachable copy was found, so the models built earlier are returned unchanged.
        if (UtilsCommon.isEmptyCollection(syncRecentsRequired)) {
            return models;
        }

        if (!uploadCompleted) {
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(instanceId, ProcessingProgressState.UPLOADING, 0, 0));
        }

        if (isCancelled()) {
            Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
            return null;
        }
        for (ImageUriPair pair : syncRecentsRequired) {
            cacheAndUpload.pushCacheTask(
                    instanceId,
                    pair,
                    false,
                    analyticsInfo,
                    AnalyticsEvent.ProcessingStage.Upload_1
            );
        }

        // Waits with whatever is left of the budget after the earlier waits.
        Map<Uri, SizedImageUri> uploadedImages = cacheAndUpload.awaitUploads(timeOutMs);
        if (uploadedImages == null) {
            Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
            throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
        }

        if (isCancelled()) {
            Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + instanceId + " is interrupted.");
            return null;
        }

        // May still be null if an image did not finish uploading; no further retry is made here.
        models = buildImageProcessModels(context, template, imageUriPairs, uploadedImages);

        return models;
    }
}
