/*
 * Turns Firebase Cloud Messaging data messages into a push notification with a deep-link intent,
 * and stores refreshed messaging tokens. onMessageReceived reads the texts, the action and an
 * optional JSON "p" field carrying v1 and v2, and logs receipt. It posts a notification only when
 * both title and body are non-empty. Every message uses the same notification id, so a new push
 * replaces the previous one. On Android M and above an attachment is handed to
 * LoadCloudMessagingAttachmentWorker and the notification is first posted without it; below M the
 * image is downloaded inline before posting.
 */
package com.velvador.photostudio.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvador.photostudio.broadcasts.NotificationDeleteReceiver;
import com.velvador.photostudio.utils.NotificationUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = UtilsCommon.getTag(MyFcmListenerService.class.getSimpleName());

    public MyFcmListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        try {
            String action = data.get("action");
            String attach = data.get("attachment");
            String title = data.get("title");
            String body = data.get("body");

            String p = data.get("p");
            String v1 = null;
            String v2 = null;
            try {
                // A missing or malformed "p" makes this throw, which is ignored and leaves v1 and
                // v2 null. For a valid object without a key, optString gives an empty string.
                JSONObject json = new JSONObject(p);
                v1 = json.optString("v1");
                v2 = json.optString("v2");
            } catch (Throwable ignored) {}

            boolean displayNotification = false;
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
                displayNotification = true;
            }

            Pair<Integer, Integer> createdAndActive = NotificationUtils.getActiveNotificationCounts(MyFcmListenerService.this);
            // Only the first count of the pair is logged, or null when the counts are unavailable.
            AnalyticsEvent.logPushextReceived(MyFcmListenerService.this, displayNotification, v1, v2, action, createdAndActive == null ? null : createdAndActive.first);
            if (!displayNotification) return;

            Intent intent = CloudMessagesHandler.buildDeepLinkIntent(MyFcmListenerService.this, action, v1, v2);

            // The worker and the cancel below both use this id, converted to a string, as their
            // unique work name.
            int notificationId = 1578734135;
            boolean asyncUpload = UtilsCommon.isAtLeastM();

            Bitmap attachBitmap = null;
            if (!TextUtils.isEmpty(attach)) {
                if (asyncUpload) {
                    LoadCloudMessagingAttachmentWorker.enqueue(MyFcmListenerService.this, notificationId, action, attach, title, body, v1, v2);
                    // The attachment is loaded by the worker; keep its request alive
                    asyncUpload = false;
                } else {
                    try {
                        // Runs synchronously inside onMessageReceived; a failed download leaves
                        // attachBitmap null, and the notification is still posted without an
                        // image.
                        attachBitmap = CloudMessagesHandler.downloadBitmap(MyFcmListenerService.this, attach);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    AnalyticsEvent.logPushextDownloadDone(MyFcmListenerService.this, attachBitmap != null, v1, v2, action);
                }
            } else {
                AnalyticsEvent.logPushextDownloadDone(MyFcmListenerService.this, false, v1, v2, action);
            }

            // Without this cancel, a pending worker could later post the earlier message's title,
            // body and image over this one, because it uses the same id.
            if (asyncUpload) {
                // Cancel any pending attachment load for the notification that is replaced now
                WorkManager.getInstance(this).cancelUniqueWork(Integer.toString(notificationId));
            }

            Bitmap finalAttachBitmap = attachBitmap;
            PendingIntent deleteIntent = NotificationDeleteReceiver.createDeleteIntent(this, notificationId, v1, v2, action);
            // attachBitmap is null on M and above and whenever there was no attachment or the
            // download failed.
            CloudMessagesHandler.showPushNotification(MyFcmListenerService.this, notificationId, title, body, finalAttachBitmap, intent, deleteIntent);
        } catch (Throwable e) {
            // Any failure is only logged, so a bad message never crashes the service.
            Log.e(CloudMessagesHandler.logTag, "onMessageReceived", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored through two separate helpers, the first marking the flow as its
        // source.
        Utils.saveCloudMessagingToken(this, token, true, AnalyticsEvent.CloudMessagingTokenFrom.Flow);
        Utils.saveFcmToken(this, token);
    }
}
