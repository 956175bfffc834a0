/*
 * Background job that, when the network is up, refreshes the cloud messaging token at most about
 * once a day and then syncs or checks the app config. Without network it asks to be retried. Token
 * errors are only printed and never stop the config step. A failure in the config step is reported
 * and also leads to a retry. Which config path runs depends on whether the analytics wrapper can
 * send events.
 */
package com.velvador.photostudio.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.SyncTokenCallback;

public class SyncConfigWorker extends Worker {
    public static final String TAG = UtilsCommon.getTag(SyncConfigWorker.class.getSimpleName());

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String message = "doWork(): " + getId();

        if (UtilsCommon.isNetworkAvailable(ctx)) {
            try {
                // Refresh the cloud messaging token if it was saved more than a day ago
                final SharedPreferences sharedPrefs = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
                final long previousTime = sharedPrefs.getLong("token", 0);
                final GregorianCalendar previousCal = new GregorianCalendar();
                previousCal.setTimeInMillis(previousTime);
                previousCal.add(GregorianCalendar.DAY_OF_YEAR, 1);
                final long currenttime = System.currentTimeMillis();
                final long previousTimeInMillis = previousCal.getTimeInMillis();
                // Also refreshes when the saved time is in the future, and a missing entry reads
                // as 0, which always passes. For example, saved on day 10 at 12:00 and checked on
                // day 11 at 13:00: day 10 plus one day is earlier than now, so the token is
                // refreshed.
                if (previousTimeInMillis < currenttime || previousTime > currenttime) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    Utils.fetchFcmToken(ctx, new SyncTokenCallback(ctx, latch));
                    try {
                        // Waits at most 10 s on the latch handed to SyncTokenCallback. A timeout
                        // or interruption is not treated as a failure, and the config step still
                        // runs.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (Throwable e) {
                        Log.e(TAG, "await refreshCloudMessagingToken", e);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                AnalyticsWrapper instance = AnalyticsWrapper.getInstance(ctx);
                if (instance.canSendEvent()) {
                    // Clears the last-check time first, the same value checkNewConfig zeroes to
                    // mark the config expired.
                    SyncConfigService.lastCheckedMillis = 0L;
                    // Синхронизация конфигов тротлится
                    if (SyncConfigService.scheduleConfigSync(ctx, false, TAG)) {
                        SyncConfigService.fetchConfig(ctx, TAG, null);
                    }
                } else {
                    // The boolean this returns is ignored; the worker reports success either way.
                    CheckNewConfigService.checkNewConfig(ctx);
                }

                return Result.success();


            } catch (Throwable t) {
                // Any failure in the config step is reported and the job is retried, unlike token
                // errors above.
                AnalyticsUtils.reportException(t, ctx);
                t.printStackTrace();
                return Result.retry();
            }
        } else {
            return Result.retry();
        }
    }

    public SyncConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public void onStopped() {
    }
}
