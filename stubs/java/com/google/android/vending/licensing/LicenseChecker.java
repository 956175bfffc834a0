/*
 * Stand-in for the Google Play Licensing library's LicenseChecker (LVL), which asks the Play
 * licence server. This stand-in has no server and no key: every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason given for a refusal: the app is not licensed. */
    public static final int NOT_LICENSED = 0x0231;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context) {
    }

    /** Answers on the main thread, always with dontAllow(NOT_LICENSED). */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
