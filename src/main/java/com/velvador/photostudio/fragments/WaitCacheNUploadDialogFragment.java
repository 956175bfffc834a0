/*
 * Shows a blocking wait dialog while a background worker fills in cached and, in upload mode,
 * remote copies for a list of crop-and-rotate models, then hands the updated list to a Callback on
 * the main thread. newInstance stores the models and a start uptime in the arguments, and
 * onCreateView starts the worker from them. The worker shares one 30-second budget measured from
 * that start time. It waits on CacheAndUpload when the first local pass leaves something
 * unresolved, and in upload mode it re-queues remote copies that are no longer reachable. Results
 * are posted to the main looper; while the fragment is paused they are parked in pendingAction and
 * run from onResume, and onDestroy interrupts the worker so late results are dropped.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.UploaderSensitiveActivity;
import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.RemoteRecentCheckerService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The callback lives only in a field, so a fragment recreated by the framework starts with none
 * and needs setCallback. Without a callback, neither onSuccess nor handleError is called and the
 * dialog is not dismissed.
 */
public class WaitCacheNUploadDialogFragment extends BaseDialogFragment {

    public final static String TAG = UtilsCommon.getLogTag(WaitCacheNUploadDialogFragment.class.getSimpleName());
    /**
     * The budget counts from the start_uptime stored in the arguments, so a worker restarted after
     * recreation gets only what is left of it.
     */
    public final static long MAX_PROCESSING_TIME = TimeUnit.SECONDS.toMillis(30);
    /**
     * Written by onPause and onResume and read by the posted delivery runnable, all on the main
     * thread.
     */
    public boolean paused;
    /**
     * Holds the delivery runnable that arrived while paused; onResume runs it, and it checks
     * liveness and paused again.
     */
    public Runnable pendingAction;

    public Callback callback;
    public Thread worker;

    public interface Callback {
        void onSuccess(ArrayList<CropNRotateModel> models);

        boolean handleError(Throwable error);

        boolean handleBack();
    }

    /**
     * Finds the shown dialog by TAG and replaces its callback; does nothing if the activity is
     * dead or no such fragment is attached.
     */
    public static void setCallback(FragmentActivity activity, Callback callback) {
        if (UtilsCommon.isActivityDead(activity))
            return;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof WaitCacheNUploadDialogFragment)
            ((WaitCacheNUploadDialogFragment) fragment).callback = callback;
    }

    /**
     * Returns null without showing anything when the activity is dead; otherwise shows the dialog
     * under TAG so setCallback can find it later.
     */
    public static WaitCacheNUploadDialogFragment newInstance(FragmentActivity activity, boolean waitUpload,
                                                             double sessionId, CropNRotateModel[] models,
                                                             Callback callback) {
        if (UtilsCommon.isActivityDead(activity))
            return null;

        WaitCacheNUploadDialogFragment dialog = new WaitCacheNUploadDialogFragment();
        dialog.callback = callback;

        Bundle args = new Bundle();
        args.putBoolean("wait_upload", waitUpload);
        // Taken here rather than when the worker starts, so the wait budget includes the time
        // until the view is created. Uptime does not advance during deep sleep.
        args.putLong("start_uptime", SystemClock.uptimeMillis());
        args.putDouble("session_id", sessionId);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        dialog.setArguments(args);

        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        View iv = LayoutInflater.from(context).inflate(R.layout.wait_progressbar, null, false);

        ProgressBar pgBar = iv.findViewById(android.R.id.progress);
        AppHelpers.tintProgressBar(pgBar);

        Dialog rv = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_Wait)
                .setCancelable(false)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                    @Override
                    public boolean shouldSkipAnalytics() {
                        if (callback != null && !UtilsCommon.isFragmentDead(WaitCacheNUploadDialogFragment.this)) {
                            boolean handled = callback.handleBack();

                            if (!handled)
                                getActivity().onBackPressed();
                        }

                        return false;
                    }
                })
                .setView(iv)
                .create();
        // Together with setCancelable(false), this leaves the worker's dismiss and the back
        // handling as the ways out of the dialog.
        rv.setCanceledOnTouchOutside(false);
        return rv;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args == null) {
            dismissAllowingStateLoss();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        boolean waitUpload = args.getBoolean("wait_upload");
        double sessionId = args.getDouble("session_id");
        long startUpTime = args.getLong("start_uptime");
        CropNRotateModel[] models = Utils.getParcelableArrayFromBundle(args, CropNRotateModel.TAG, CropNRotateModel[].class);

        worker = new Thread(new ProcessRunnable(models, waitUpload,
                sessionId, startUpTime), "VM-WaitCacheNUp");
        worker.start();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (worker != null) {
            if (worker.getState() != Thread.State.TERMINATED)
                worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (pendingAction != null)
            pendingAction.run();
    }

    /**
     * Inner class, so it reads and writes the fragment's paused, pendingAction and callback
     * fields.
     */
    public class ProcessRunnable implements Runnable {

        public final ArrayList<CropNRotateModel> models;
        public final boolean waitUpload;
        public final double sessionId;
        public final long startUptime;

        public ProcessRunnable(CropNRotateModel[] models, boolean waitUpload,
                               double sessionId, long startUptime) {
            this.waitUpload = waitUpload;
            // Copied into a mutable list because resolveUris and run replace entries by index.
            this.models = new ArrayList<>(Arrays.asList(models));
            this.sessionId = sessionId;
            this.startUptime = startUptime;
        }

        // Fills in cached and remote copies of each model; false if any is still missing
        public boolean resolveUris(RecentImageSource recentImageSource,
                                   Map<Uri, SizedImageUri> cacheMap) {
            boolean rv = true;

            for (int i = 0; i < models.size(); i++) {
                CropNRotateModel model = models.get(i);

                // Models that already have a cache copy skip the first pass.
                if (model.uriPair.cache == null) {
                    SizedImageUri source = recentImageSource.getOriginalImage(model.uriPair.source.uri);

                    if (source == null) {
                        if (cacheMap != null) {
                            source = cacheMap.get(model.uriPair.source.uri);

                            // A map entry whose URI is empty counts as missing, the same as no
                            // entry.
                            if (source == null || UtilsCommon.isEmptyUri(source.uri)) {
                                rv = false;
                                source = null;
                            }
                        } else {
                            rv = false;
                        }
                    }

                    // Entries are replaced by new models rather than changed in place, but the new
                    // model shares the same cropNRotate object.
                    if (source != null) {
                        ImageUriPair newUriPair = new ImageUriPair(model.uriPair.source,
                                source.uri,
                                model.uriPair.remote, model.uriPair.mCelebrity);

                        model = new CropNRotateModel(newUriPair, model.cropNRotate,
                                model.isResult(), model.isFixed());
                        models.set(i, model);
                    }
                }

                // Without waitUpload, resolution depends on the cache copy alone.
                if (waitUpload) {
                    if (model.uriPair.source.size == null) {
                        SizedImageUri origin = recentImageSource.getOriginalImage(model.uriPair.source.uri);

                        if (origin != null && origin.size != null) {
                            SizedImageUri nSourceImage = new SizedImageUri(model.uriPair.source.uri, origin.size);

                            ImageUriPair newUriPair = new ImageUriPair(nSourceImage,
                                    model.uriPair.cache, model.uriPair.remote, model.uriPair.mCelebrity);

                            model = new CropNRotateModel(newUriPair, model.cropNRotate,
                                    model.isResult(), model.isFixed());
                            models.set(i, model);
                        }
                    }

                    SizedImageUri remoteUri = null;

                    // A fresh map entry takes priority over the recent-image store.
                    if (cacheMap != null) {
                        remoteUri = cacheMap.get(model.uriPair.source.uri);

                        if (remoteUri == null || UtilsCommon.isEmptyUri(remoteUri.uri))
                            remoteUri = null;
                    }

                    if (remoteUri == null) {
                        remoteUri = recentImageSource.getRecentImage(model.uriPair.source.uri);

                        if (remoteUri == null) {
                            // A model that already has a remote copy still counts as resolved
                            if (model.uriPair.remote == null || UtilsCommon.isEmptyUri(model.uriPair.remote.uri))
                                rv = false;
                            // Skips the crop default and keeps whatever remote copy the model had.
                            // A model with a non-empty existing remote still counts as resolved.
                            continue;
                        }
                    }

                    Size mSize;
                    RectF cropRect = model.cropNRotate.cropRect;

                    // A default crop is made only when none is set and the remote size is known
                    // and positive; an unset size leaves cropRect null.
                    if (cropRect == null && (mSize = remoteUri.size) != null && mSize.width > 0 && mSize.height > 0) {
                        cropRect = Utils.computeCropRect(mSize, 1.0f);
                    }

                    // This writes to the shared cropNRotate object, so the change is also visible
                    // through the model being replaced.
                    model.cropNRotate.cropRect = cropRect;

                    ImageUriPair newUriPair = new ImageUriPair(model.uriPair.source,
                            model.uriPair.cache, remoteUri, model.uriPair.mCelebrity);
                    model = new CropNRotateModel(newUriPair, model.cropNRotate,
                            model.isResult(), model.isFixed());
                    models.set(i, model);
                }
            }

            return rv;
        }

        /**
         * Runs on the worker thread. An interrupted worker returns without posting, so nothing is
         * delivered after onDestroy.
         */
        public final void deliverResult(@Nullable final Throwable error) {
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return;
            }

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isFragmentDead(WaitCacheNUploadDialogFragment.this))
                        return;

                    // Postpone delivery until the fragment is resumed
                    if (paused) {
                        // Here this is the anonymous Runnable, so onResume replays this same
                        // delivery.
                        pendingAction = this;
                        return;
                    }

                    if (error != null) {
                        if (!UtilsCommon.isFragmentDead(WaitCacheNUploadDialogFragment.this) && callback != null) {
                            FragmentActivity activity = getActivity();
                            boolean handled = callback.handleError(error);

                            // A toast appears when the callback did not handle the error and the
                            // host is not an UploaderSensitiveActivity. The message depends on
                            // whether a network is available.
                            if (!handled && !(activity instanceof UploaderSensitiveActivity)) {
                                if (UtilsCommon.isNetworkAvailable(activity)) {
                                    Utils.showToast(activity, R.string.error_could_not_load_photo_try_again, ToastType.ERROR);
                                } else {
                                    Utils.showToast(activity, R.string.no_connection, ToastType.ERROR);
                                }
                            }

                            // The dialog closes after an error whether or not the callback handled
                            // it.
                            dismissAllowingStateLoss();
                        }
                    } else {
                        if (!UtilsCommon.isFragmentDead(WaitCacheNUploadDialogFragment.this) && callback != null) {
                            callback.onSuccess(models);
                            dismissAllowingStateLoss();
                        }
                    }
                }
            });
        }

        @Override
        public void run() {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }

                // A detached fragment has no context; the worker then returns silently and
                // delivers nothing.
                Context ctx = getContext();
                if (ctx == null)
                    return;

                CacheAndUpload service = CacheAndUpload.getInstance(ctx);
                // Example: start at uptime 10,000 ms and now 25,000 ms gives 30,000 - 15,000 =
                // 15,000 ms left.
                long waitTime = MAX_PROCESSING_TIME - (SystemClock.uptimeMillis() - startUptime);

                // A spent budget gives a negative value, and a start later than now gives more
                // than the maximum. Both throw, and the catch below delivers the error.
                if (waitTime < 0 || waitTime > MAX_PROCESSING_TIME)
                    throw new InterruptedException("Timeout MAX_PROCESSING_TIME");

                RecentImageSource recentImageSource = RecentImageSource.getInstance(ctx);
                Map<Uri, SizedImageUri> cacheMap = null;

                // When every model resolves from local data, the service wait is skipped and
                // cacheMap stays null.
                if (!resolveUris(recentImageSource, null)) {
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }

                    // Waits for uploads or just caching, bounded by the remaining budget. A null
                    // map is treated as an interrupted wait and fails the run.
                    if (waitUpload)
                        cacheMap = service.awaitUploads(waitTime);
                    else
                        cacheMap = service.awaitCache(waitTime);

                    if (cacheMap == null) {
                        Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");
                        throw new IllegalStateException(getString(R.string.error_can_not_process_now));
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }
                }

                // Each existing remote copy is checked over the network. Unreachable ones, or ones
                // whose check throws, are queued for a fresh upload.
                if (waitUpload) {
                    ArrayList<ImageUriPair> toUpload = new ArrayList<>(models.size());
                    OkHttpClient client = OkHttpUtils.getDefaultClient(ctx);

                    for (int i = 0; i < models.size(); i++) {
                        CropNRotateModel model = models.get(i);
                        SizedImageUri remoteUri = model.uriPair.remote;

                        // Remote copies that are still reachable need no new upload
                        if (remoteUri != null) {
                            try {
                                if (RemoteRecentCheckerService.isUriReachable(ctx, client, remoteUri.uri, null,
                                        AnalyticsEvent.ProcessingStage.Check))
                                    continue;
                            } catch (Throwable err) {
                                err.printStackTrace();
                            }
                        }

                        toUpload.add(model.uriPair);

                        // The stale remote copy must not count as resolved in the final pass
                        if (remoteUri != null)
                            models.set(i, new CropNRotateModel(new ImageUriPair(model.uriPair.source,
                                    model.uriPair.cache, null, model.uriPair.mCelebrity), model.cropNRotate,
                                    model.isResult(), model.isFixed()));
                    }

                    if (!toUpload.isEmpty()) {
                        RecentImageSource recentSource = RecentImageSource.getInstance(ctx);
                        for (ImageUriPair uriPair : toUpload) {
                            // Removes the stale remote URI from the recent-image store, so the
                            // final pass cannot pick it up again through getRecentImage.
                            if (uriPair.remote != null &&
                                    !UtilsCommon.isEmptyUri(uriPair.remote.uri))
                                recentSource.clearUri(uriPair.remote.uri);
                        }

                        // Each queued pair gets a cache task tagged with this dialog's session id.
                        for (ImageUriPair uriPair : toUpload)
                            service.pushCacheTask(sessionId, uriPair, false, null,
                                    AnalyticsEvent.ProcessingStage.Check);

                        // This second wait uses OpeProcessor.TIMEOUT_MILLIS rather than the
                        // remaining budget, so the total can run past MAX_PROCESSING_TIME. Its map
                        // replaces the one from the first wait. When nothing needs uploading, the
                        // earlier map, possibly null, is kept.
                        cacheMap = service.awaitUploads(OpeProcessor.TIMEOUT_MILLIS);
                    }
                }

                // The final pass must resolve every model; any gap fails the run.
                if (!resolveUris(recentImageSource, cacheMap))
                    throw new IllegalStateException(getString(R.string.error_can_not_process_now));

                deliverResult(null);
            } catch (Throwable err) {
                AnalyticsUtils.reportException(err, getContext());
                deliverResult(err);
            }
        }
    }
}
