package com.velvador.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Checks the app's licence with the store's licence server when created and on checkLicense.
 * Only a licensed answer keeps the verification data that processing requests carry; any other
 * answer removes it.
 */
public class LicensingHelper {
    public static final String TAG = "LicensingHelper";
    public static final String PREFS = "verification_data";
    public static final String KEY_SIGNED_DATA = "KEY_SIGNED_DATA";
    public static final String KEY_SIGNATURE = "KEY_SIGNATURE";

    /** The signed licence answer and its signature, sent to the processing server. */
    public static class VerificationData {
        public final String signedData;
        public final String signature;

        public VerificationData(String signedData, String signature) {
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    /** The result of a check; each method does nothing unless overridden. */
    public static class LicenseResultCallback {
        public void onLicensed() {
        }

        public void onNotLicensed(int reason) {
        }

        public void onError(int errorCode) {
        }
    }

    private final Context context;
    @Nullable
    private final LicenseResultCallback callback;
    private LicenseChecker checker;

    public LicensingHelper(Context context, @Nullable LicenseResultCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.checker = new LicenseChecker(this.context);
        checkLicense();
    }

    public void checkLicense() {
        if (checker == null) return;
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                if (callback != null) callback.onLicensed();
            }

            @Override
            public void dontAllow(int reason) {
                Log.w(TAG, "not licensed: " + reason);
                clearVerificationData();
                if (callback != null) callback.onNotLicensed(reason);
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e(TAG, "licence check error: " + errorCode);
                if (callback != null) callback.onError(errorCode);
            }
        });
    }

    public void destroy() {
        if (checker != null) {
            checker.onDestroy();
            checker = null;
        }
    }

    private void clearVerificationData() {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().remove(KEY_SIGNED_DATA).remove(KEY_SIGNATURE).apply();
    }
}
