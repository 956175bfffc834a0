/*
 * Runnable that sets up Firebase Messaging notification delegation from a manifest flag unless the
 * stored preference says this was already done. It reads "proxy_notification_initialized" from the
 * "com.google.firebase.messaging" preferences and does nothing more when it is true. Otherwise it
 * reads the "firebase_messaging_notification_delegation_enabled" meta-data boolean, true by
 * default. On API 29 and above it runs a NotificationDelegationInitializer with that value; below
 * 29 it only calls zzb.U(null).
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.velvador.photostudio.utils.zzb;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseMessagingInitRunnable
        implements Runnable {

    public final FirebaseMessaging messaging;

    public FirebaseMessagingInitRunnable(FirebaseMessaging messaging) {
        this.messaging = messaging;
    }

    @Override
    public void run() {
        FirebaseMessaging firebaseMessaging =
                messaging;
        Context context =
                firebaseMessaging.h;
        Context applicationContext =
                context.getApplicationContext();
        // getApplicationContext can return null; the context itself is used then.
        if (applicationContext == null) {
            applicationContext = context;
        }
        SharedPreferences sharedPreferences =
                applicationContext
                        .getSharedPreferences(
                                "com.google.firebase.messaging",
                                0);

        boolean sharedPrefCheck =
                sharedPreferences
                        .getBoolean(
                                "proxy_notification_initialized",
                                false);
        // Once the flag is true, later runs skip the manifest lookup and the delegation setup.
        if (!sharedPrefCheck) {
            // Delegation is on unless an explicit meta-data entry turns it off.
            boolean enableDelegation = true;

            try {
                Context applicationContext2 =
                        context.getApplicationContext();
                PackageManager packageManager =
                        applicationContext2
                                .getPackageManager();
                if (packageManager != null) {
                    String packageName =
                            applicationContext2
                                    .getPackageName();
                    // 128 is PackageManager.GET_META_DATA, needed for applicationInfo.metaData to
                    // be filled in.
                    ApplicationInfo applicationInfo =
                            packageManager
                                    .getApplicationInfo(
                                            packageName,
                                            128);
                    if (applicationInfo != null) {
                        Bundle metaData =
                                applicationInfo.metaData;
                        String metaDataKey =
                                "firebase_messaging_notification_delegation_enabled";
                        // containsKey is checked first because Bundle.getBoolean returns false for
                        // a missing key, which would turn delegation off instead of keeping the
                        // default true.
                        if (metaData != null && metaData.containsKey(metaDataKey)) {
                            Bundle metaDataKey2 =
                                    applicationInfo.metaData;
                            enableDelegation =
                                    metaDataKey2
                                            .getBoolean(metaDataKey);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
            // If the package lookup threw NameNotFoundException, enableDelegation keeps its
            // default true and this API check still runs.
            int sdkVer =
                    Build.VERSION.SDK_INT;
            // The platform notification delegate APIs exist only from API 29; for example on API
            // 28 only zzb.U(null) is called.
            boolean delegationSupported =
                    sdkVer >= 29;

            if (!delegationSupported) {
                zzb
                        .U(
                                null);
            } else {
                // The TaskCompletionSource is created inline and not kept, so nothing in this
                // runnable waits on the initializer's outcome.
                new NotificationDelegationInitializer(
                        context,
                        enableDelegation,
                        new TaskCompletionSource<Void>())
                        .run();
            }
        }

    }
}
