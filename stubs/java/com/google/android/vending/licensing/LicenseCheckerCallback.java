/*
 * Stand-in for the Google Play Licensing library (LVL) callback, which is not served by Maven
 * Central. Only the members the app calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
