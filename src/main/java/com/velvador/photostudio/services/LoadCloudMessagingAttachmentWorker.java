/*
 * Loads a push notification's image attachment in the background once a network is connected, then
 * posts the notification again with that image. enqueue packs the notification id, texts,
 * deep-link action and v1/v2 values into the work input. It schedules the request as unique work
 * named after the notification id. doWork first checks that a notification with that id is still
 * showing and gives up if not. Otherwise it downloads the bitmap, rebuilds the deep-link and
 * delete intents and posts the notification under the same id, logging the download outcome in
 * every case.
 */
package com.velvador.photostudio.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.velvador.photostudio.broadcasts.NotificationDeleteReceiver;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Map;

public class LoadCloudMessagingAttachmentWorker extends Worker {
    public static final String TAG = UtilsCommon.getTag(LoadCloudMessagingAttachmentWorker.class.getSimpleName());

    public LoadCloudMessagingAttachmentWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    public static void enqueue(Context context,
                               int notificationId, String action, String attachment, String title, String body, String v1, String v2) {
        Map<String, Object> inputData = new HashMap<>();
        inputData.put("NOTIFICATION_ID", notificationId);
        inputData.put("action", action);
        inputData.put("attachment", attachment);
        inputData.put("title", title);
        inputData.put("body", body);
        inputData.put("v1", v1);
        inputData.put("v2", v2);
        Data data = new Data(inputData);
        Data.toByteArrayInternal(data);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadCloudMessagingAttachmentWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInputData(data)
                .addTag(TAG)
                .build();

        // With REPLACE and the notification id as the unique name, a new request for the same id
        // cancels any pending one. MyFcmListenerService cancels this same name when it posts a
        // notification without an attachment.
        WorkManager.getInstance(context).enqueueUniqueWork(Integer.toString(notificationId), ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Data data = getInputData();
        int notificationId = data.getInt("NOTIFICATION_ID", -1);
        String attach = data.getString("attachment");
        String action = data.getString("action");
        String title = data.getString("title");
        String body = data.getString("body");
        String v1 = data.getString("v1");
        String v2 = data.getString("v2");

        Intent intent = CloudMessagesHandler.buildDeepLinkIntent(context, action, v1, v2);

        boolean isNotificationExists = false;
        // getActiveNotifications exists only from API 23. Below that the check is skipped,
        // isNotificationExists stays false and the work ends in failure.
        if (UtilsCommon.isAtLeastM()) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (!UtilsCommon.isNullOrEmpty(notifications)) {
                    for (StatusBarNotification notification : notifications) {
                        if (notification != null && notification.getId() == notificationId) {
                            isNotificationExists = true;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.reportException(e, context);
            }
        }

        // With no matching notification showing, the work fails permanently instead of retrying,
        // so no image is downloaded for a notification that is gone.
        if (!isNotificationExists) {
            Log.i(TAG, notificationId + " not found in getActiveNotifications()");
            AnalyticsEvent.logPushextDownloadDone(context, false, v1, v2, action);
            return Result.failure();
        }

        boolean success = false;
        try {
            // An exception from the download, the delete intent or posting leaves success false
            // and is reported.
            Bitmap bitmap = CloudMessagesHandler.downloadBitmap(context, attach);
            PendingIntent deleteIntent = NotificationDeleteReceiver.createDeleteIntent(context, notificationId, v1, v2, action);
            CloudMessagesHandler.showPushNotification(context, notificationId, title, body, bitmap, intent, deleteIntent);
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
        }

        AnalyticsEvent.logPushextDownloadDone(context, success, v1, v2, action);
        // getRunAttemptCount starts at 0, so failed runs with counts 0, 1 and 2 ask for a retry. A
        // failure on the fourth run (count 3) is final. The network constraint applies again to
        // each retry.
        return success ? Result.success() : (getRunAttemptCount() < 3 ? Result.retry() : Result.failure());
    }
}
