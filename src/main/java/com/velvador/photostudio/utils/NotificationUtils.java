package com.velvador.photostudio.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velvador.photostudiopro.R;

import org.json.JSONObject;

/**
 * Notification builders on the app's channels; each channel is created on first use.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Whether the user lets the app notify, overall and per channel, as analytics reports it:
     * {"enabled":1,"channels":{"push":1,...}}. Without a context nothing is known.
     */
    public static class NotificationStatus {
        @Nullable
        public final Context context;

        public NotificationStatus(@Nullable Context context) {
            this.context = context;
        }

        @Nullable
        public String toJson() {
            if (context == null) return null;
            try {
                JSONObject json = new JSONObject();
                json.put("enabled", NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        JSONObject channels = new JSONObject();
                        for (NotificationChannel channel : manager.getNotificationChannels()) {
                            channels.put(channel.getId(), channel.getImportance() != NotificationManager.IMPORTANCE_NONE ? 1 : 0);
                        }
                        json.put("channels", channels);
                    }
                }
                return json.toString();
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public static NotificationCompat.Builder createChannelBuilder(Context context, String channelId, @StringRes int channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(channelName),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    public static NotificationCompat.Builder createSavingAndSharingNotificationBuilder(Context context) {
        return createChannelBuilder(context, "saving_and_sharing", R.string.share_notification_channel);
    }

    /**
     * The app's notifications on screen: first those on the push channel, second all of them.
     * Null when they can't be read.
     */
    @Nullable
    public static Pair<Integer, Integer> getActiveNotificationCounts(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return null;
        try {
            StatusBarNotification[] active = manager.getActiveNotifications();
            int push = 0;
            for (StatusBarNotification n : active) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "push".equals(n.getNotification().getChannelId())) {
                    push++;
                }
            }
            return new Pair<>(push, active.length);
        } catch (Throwable t) {
            return null;
        }
    }
}
