/*
 * Builds and posts push notifications and prepares the intents they open. buildDeepLinkIntent
 * reads the link's navigate parameter to decide whether to refresh the remote config. It does this
 * through WorkManager when analytics reports that events cannot be sent, and by an immediate sync
 * otherwise, then asks DeepLinksActivity for the push intent. showPushNotification creates a
 * builder on the push channel and goes through showActivityNotification, which wraps the intent in
 * a PendingIntent keyed by the notification id. That leads to postNotification, which sets
 * content, style and sound and then posts. downloadBitmap fetches an image for the big-picture
 * style.
 */
package com.velvador.photostudio.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.photostudio.sync.CheckNewConfigService;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.NotificationUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cloud messages helper class.
 */
public class CloudMessagesHandler {

    public static final String logTag = UtilsCommon.getTag(CloudMessagesHandler.class.getSimpleName());

    public static void showPushNotification(Context context, int id, String title, String message, Bitmap bitmap, Intent intent, PendingIntent pendingDeleteIntent) {
        NotificationCompat.Builder builder = NotificationUtils.createChannelBuilder(context, "push", R.string.push_notification_channel);
        showActivityNotification(context, builder, id, title, message, bitmap, intent, pendingDeleteIntent);
    }

    /**
     * Posting again with the same id replaces the shown notification, and setOnlyAlertOnce keeps
     * such an update from sounding a second time.
     */
    public static void postNotification(Context context, NotificationCompat.Builder builder, int id, String title, String message, Bitmap bitmap, PendingIntent pendingIntent, PendingIntent pendingDeleteIntent) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true); // remove notification when user touch the notification
        builder.setSound(soundUri);
        builder.setContentIntent(pendingIntent); // trigger when user touch notification
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            // With a picture, the expanded view shows it as a big picture with the message as
            // summary. A null bigLargeIcon hides the large icon while expanded, so the image is
            // not shown twice. Without a picture, BigTextStyle lets a long message expand.
            builder.setStyle(new androidx.core.app.NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon((Bitmap) null)
                    .setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        if (pendingDeleteIntent != null) {
            builder.setDeleteIntent(pendingDeleteIntent);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);
    }

    /**
     * Fetches the image with two 5000 ms timeouts. A non-2xx reply throws an IOException whose
     * message is the status code, so 404 gives "404". The response is closed in finally, even on
     * failure.
     */
    public static Bitmap downloadBitmap(Context context, String url) throws Exception {
        Bitmap result;
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();

            Request request = builder.build();
            OkHttpClient client = new OkHttpClient(OkHttpUtils.withTimeouts(OkHttpUtils.getDispatcherClient(context), 5000L, 5000L));
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException(Integer.toString(response.code()));
            }

            // The whole body is read into memory before decoding.
            byte[] data = response.body().bytes();
            // Glide decodes the bytes at a 512 by 512 target size. get() blocks until decoding
            // ends, so this must be called off the main thread.
            result = Glide.with(context).asBitmap().load(data).submit(512, 512).get();
        } finally {
            UtilsCommon.closeResponse(response);
        }

        return result;
    }

    public static void showActivityNotification(Context context, NotificationCompat.Builder builder, int id, String title, String message, Bitmap bitmap, Intent deepLinkIntent, PendingIntent pendingDeleteIntent) {
        // Changes the caller's intent. NEW_TASK lets the activity start from a non-activity
        // context, and CLEAR_TOP clears any activities above an existing instance of it.
        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as the request code keeps the PendingIntents of notifications
        // with different ids separate, so one does not overwrite the other's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, deepLinkIntent, Utils.getPendingIntentFlag());

        postNotification(context, builder, id, title, message, bitmap, pendingIntent, pendingDeleteIntent);
    }

    public static Intent buildDeepLinkIntent(Context context, String url, String source, String appsFlyer) {
        // An analytics wrapper that cannot send events counts as the app being in the background.
        // The flag is also passed to createPushIntent.
        boolean isAppInBackground = AnalyticsWrapper.getInstance(context).canSendEvent() == false;
        if (url != null) {
            boolean refreshConfig = false;
            try {
                // The url is treated as a query string. For example, "navigate=tab&x=1" becomes
                // "?navigate=tab&x=1", which gives navigate "tab" and requests a refresh. A
                // missing navigate parameter, or the value "url", leaves refresh off.
                Uri uri = Uri.parse("?" + url); // url must be valid ['?' + any another char]
                String navigate = uri.getQueryParameter("navigate");
                if (navigate != null && !"url".equals(navigate)) {
                    refreshConfig = true;
                }
            } catch (Throwable e) {
                // A parse failure only leaves the refresh off.
                e.printStackTrace();
            }
            if (refreshConfig) {
                if (isAppInBackground) {
                    // schedule retrieve remote data
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewConfigService.class)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build())
                            .addTag(CheckNewConfigService.TAG)
                            .build();
                    // Unique work with REPLACE means that repeated pushes keep only the newest
                    // pending check, which waits for a connected network.
                    WorkManager.getInstance(context).enqueueUniqueWork(CheckNewConfigService.TAG, ExistingWorkPolicy.REPLACE, request);
                } else {
                    try {
                        // lastCheckedMillis is zeroed before scheduling. The sync runs only when
                        // sync is not disabled, and a false result is only logged.
                        SyncConfigService.lastCheckedMillis = 0;

                        if (!UtilsCommon.isSyncDisabled()) {
                            if (!SyncConfigService.scheduleConfigSync(context, true, logTag)) {
                                Log.e(logTag, "Refresh config: AppInBackground - start SyncConfigService failed (perhaps no internet)");
                            }
                        }
                    } catch (Throwable e) {
                        // Failures are reported to analytics and do not stop the intent from being
                        // built.
                        AnalyticsUtils.reportException(e, context);
                        e.printStackTrace();
                    }
                }
            }
        }

        // The intent is built even when url is null, in which case no refresh is considered.
        return DeepLinksActivity.createPushIntent(context, url, source, appsFlyer, isAppInBackground, true);
    }
}
