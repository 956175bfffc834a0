/*
 * Flushes queued analytics events when the user removes the app's task. A static flag set in
 * onCreate and cleared in onDestroy records whether an instance exists. onTaskRemoved takes the
 * provider's pending events. When online and sending is allowed, it sends them on a separate
 * thread and waits up to four seconds. Otherwise it hands them to SendAnalyticsEventsService.
 * Either way the service then stops itself.
 */
package com.velvador.photostudio.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.velvador.analytics.vmanalytics.IVMAnalyticProvider;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.AnalyticsEventsRunnable;

public class OnTerminateAppService extends BaseService {
    public static final String TAG = UtilsCommon.getTag(OnTerminateAppService.class.getSimpleName());

    public OnTerminateAppService() {
    }


    /** True while an instance of this service exists. */
    private static volatile boolean running;

    public static boolean isRunning(Context context) {
        // The context is not used; the result is only this process's static flag.
        return running;
    }

    /** The service can run when the app declares it and it is enabled. */
    public static boolean isSupported(Context context) {
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, OnTerminateAppService.class), 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means the package has no such service component, which counts
            // as unsupported.
            return false;
        }
    }

    public static boolean isAppInactive(Context context) {
        boolean isAppInBackground = UtilsCommon.isAppInBackground(context);
        return !isAppInBackground;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            AnalyticsWrapper analyticsWrapper = AnalyticsWrapper.getInstance(OnTerminateAppService.this);
            ArrayList<IVMAnalyticProvider.EventWithNum> events = analyticsWrapper.provider.drainEvents();
            // Nothing is sent or started when no events are pending.
            if (events.size() > 0) {
                if (UtilsCommon.isOnline() && AnalyticsWrapper.getInstance(OnTerminateAppService.this).canSendEvent()) {
                    Thread thread = null;
                    try {
                        thread = new Thread(new AnalyticsEventsRunnable(OnTerminateAppService.this, events), "VM-OnTerminateS");
                        thread.start();
                        // Give the events a bounded time to be sent
                        thread.join(4000L);
                    } finally {
                        try {
                            if (thread != null) {
                                // A send still running after the wait is interrupted so
                                // onTaskRemoved can return and stopSelf runs. This code does not
                                // queue the unsent events again.
                                if (thread.isAlive()) {
                                    thread.interrupt();
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Intent intent = new Intent(OnTerminateAppService.this, SendAnalyticsEventsService.class);
                    // The drained events travel to the other service as a parcelable list extra,
                    // so they must be Parcelable.
                    intent.putParcelableArrayListExtra("extra_events", events);
                    Utils.startServiceSafely(OnTerminateAppService.this, intent);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, OnTerminateAppService.this);
        } finally {
            // stopSelf sits in finally so the service ends even when draining or sending throws;
            // onDestroy then clears the running flag.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
