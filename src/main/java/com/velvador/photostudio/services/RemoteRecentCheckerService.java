/*
 * Checks in the background whether the remote copy of a recent image still responds, and uploads
 * the local image again when it does not. enqueue keeps the caller's AnalyticsInfo in a static map
 * under a random int id and puts that id and the local URI in the work input. It appends the
 * request to one unique chain so checks run one at a time. doWork finds the recent entry for the
 * local URI and sends a HEAD request to its remote URI. On any unsuccessful response it drops that
 * remote URI and submits the local image to CacheAndUpload. Every path returns success, so
 * WorkManager never retries a check.
 */
package com.velvador.photostudio.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent.ProcessingStage;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The purpose of this service is to keep remote recent images up-to-date with local ones.
 */
public class RemoteRecentCheckerService extends Worker {
    public static final String TAG = UtilsCommon.getTag(RemoteRecentCheckerService.class.getSimpleName());
    /**
     * Only shared within one process. An entry put before the process restarted is lost, and
     * doWork then falls back to a stub AnalyticsInfo.
     */
    public static Map<Integer, AnalyticsInfo> analyticsInfoMap = new ConcurrentHashMap<>();


    public RemoteRecentCheckerService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    public static boolean isUriReachable(Context context,
                                         OkHttpClient httpClient,
                                         final Uri uri,
                                         AnalyticsInfo analyticsInfo,
                                         ProcessingStage stage) throws IOException {
        // An empty or null URI yields false without any request, which doWork treats as an
        // unavailable remote copy.
        if (UtilsCommon.isUriEmpty(uri)) return false;

        String url = uri.toString();
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            // HEAD asks only for the status line and headers, so no image body is transferred.
            builder.head();

            Request request = builder.build();
            Call call = httpClient.newCall(request);
            response = call.execute();
            boolean isResponseSuccessful = response.isSuccessful();

            if (analyticsInfo != null && !isResponseSuccessful) {
                int responseCode = response.code();
                // Ignore 404 error
                if (responseCode != 404) {
                    analyticsInfo.onError(context, stage, responseCode, response.message());
                }
            }
            return isResponseSuccessful;
        } finally {
            // The response is closed even when execute throws; the IOException still reaches the
            // caller.
            UtilsCommon.closeResponse(response);
        }
    }

    public static void enqueue(Context context, Uri uri, @NonNull AnalyticsInfo analyticsInfo) {
        // The id only links this request to its map entry, which doWork removes when it runs.
        int analyticsInfoId = new Random().nextInt();
        analyticsInfoMap.put(analyticsInfoId, analyticsInfo);

        Map<String, Object> inputData = new HashMap<>();
        inputData.put("uri", uri.toString());
        inputData.put("analytics_info", analyticsInfoId);
        Data data = new Data(inputData);
        Data.toByteArrayInternal(data);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteRecentCheckerService.class)
                .addTag(TAG)
                .setInputData(data)
                .build();

        // APPEND under the shared tag name queues this check behind any earlier unfinished ones.
        WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Data inputData = getInputData();
        Uri uriToCheck = Utils.parseUriOrNull(inputData.getString("uri"));

        if (UtilsCommon.isUriEmpty(uriToCheck)) {
            Log.e(TAG, "Invalid args");
            // The map entry is removed even here, so an invalid request does not leave its
            // AnalyticsInfo in the static map.
            analyticsInfoMap.remove(inputData.getInt("analytics_info", -1));
            /**
             * Do not retry. This error is assumed to be internal.
             */
            return Result.success();
        }

        OkHttpClient httpClient = OkHttpUtils.getDispatcherClient(context);

        int analyticsInfoId = inputData.getInt("analytics_info", -1);
        // Removing rather than reading means each stored AnalyticsInfo is used by one run at most.
        AnalyticsInfo analyticsInfo = analyticsInfoMap.remove(analyticsInfoId);
        if (analyticsInfo == null) {
            analyticsInfo = AnalyticsInfo.stub();
        }

        RecentImageSource imageSource = RecentImageSource.getInstance(context);
        SizedImageUri recent = imageSource.getRecentImage(uriToCheck);
        // With no recent entry, remoteUri is null, isUriReachable returns false, and the local
        // image is submitted for upload.
        Uri remoteUri = recent == null ? null : recent.uri;

        boolean isRemoteAvailable;
        try {
            isRemoteAvailable = isUriReachable(context, httpClient, remoteUri, analyticsInfo, ProcessingStage.Check);
        } catch (Throwable e) {
            e.printStackTrace();
            /**
             * Do not retry. This error is assumed to be internal.
             */
            return Result.success();
        }

        if (!isRemoteAvailable) {
            // Remote copy is unavailable: forget it and upload the original again
            if (!UtilsCommon.isUriEmpty(remoteUri)) {
                // Only an existing remote URI is cleared; when there was no recent entry, the code
                // goes straight to the upload.
                imageSource.clearUri(remoteUri);
            }

            ArrayList<ImageUriPair> data = new ArrayList<>(1);
            data.add(new ImageUriPair(uriToCheck, null, null, null));
            // The single local URI is submitted with the UploadBg_1 stage, and the same
            // AnalyticsInfo carries on into the upload.
            CacheAndUpload.submitPairs(context, BaseEvent.nextRandom(), data, false, analyticsInfo, ProcessingStage.UploadBg_1);
        }

        return Result.success();
    }
}
