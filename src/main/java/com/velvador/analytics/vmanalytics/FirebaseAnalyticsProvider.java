package com.velvador.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;

import unnamed.CrashReporter;

/**
 * Sends events and exceptions to CrashReporter. getInstance returns a no-op stub inside the
 * ":analytics" process.
 */
public class FirebaseAnalyticsProvider implements IFirebaseAnalyticsProvider {

    /**
     * Does nothing, so events logged in the ":analytics" process are not recorded.
     */
    public static class FirebaseAnalyticsProviderStub implements IFirebaseAnalyticsProvider {
        @Override public void logException(Throwable exception) {}
        @Override public void logEvent(IVMAnalyticProvider.VMEvent event, boolean duplicateInDebugger) {}
    }

    /**
     * Volatile, so the unsynchronized check in getInstance never sees a half-built object.
     */
    @SuppressLint("StaticFieldLeak") public static volatile IFirebaseAnalyticsProvider instance;

    /**
     * Double-checked lazy singleton. The first call decides between the stub and the real
     * provider, and that choice is kept for the life of the process.
     */
    @NonNull public static IFirebaseAnalyticsProvider getInstance(@NonNull Context context) {

        if (instance != null) return instance;

        synchronized (FirebaseAnalyticsProvider.class) {

            if (instance != null) return instance;


            String packageName = context.getPackageName();
            // The stub is used only when the current process name is exactly
            // "<package>:analytics".
            String processName = packageName + ":analytics";

            {
                String currentProcessName = null;
                try {
                    // Application.getProcessName exists from API 28. Older versions look up this
                    // pid among the running app processes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        currentProcessName = Application.getProcessName();
                    } else {
                        int currentProcessId = android.os.Process.myPid();
                        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (manager != null) {
                            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                            if (processes != null) {
                                for (ActivityManager.RunningAppProcessInfo info : processes) {
                                    if (info.pid == currentProcessId) {
                                        currentProcessName = info.processName;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure leaves the name null, which falls through to the real provider.
                    e.printStackTrace();
                }

                if (processName.equals(currentProcessName)) {

                    instance = new FirebaseAnalyticsProviderStub();
                    return instance;
                }
            }

            instance = new FirebaseAnalyticsProvider();
            return instance;
        }
    }

    /**
     * Null exceptions are ignored rather than passed to CrashReporter.
     */
    @Override public void logException(Throwable exception) {
        if (exception == null) return;
        CrashReporter.getInstance().recordException(exception);
    }

    /**
     * duplicateInDebugger is not used here. The event's toString text is recorded as a message,
     * and any failure is only printed.
     */
    @Override public void logEvent(IVMAnalyticProvider.VMEvent event, boolean duplicateInDebugger) {
        try {
            String eventString = event.toString();
            CrashReporter.getInstance().recordMessage(eventString);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
