/*
 * Implements the Crashlytics interface by forwarding each call to the Firebase Crashlytics
 * singleton, which is fetched again on every call.
 */
package com.velvador.photostudio.utils.analytics

import com.velvador.analytics.vmanalytics.Crashlytics

class FirebaseCrashlytics : Crashlytics {

    override fun setCustomKey2(key: String, value: String) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    /**
     * Firebase keeps this as an int-typed custom key, while setCustomKey2 stores a string.
     */
    override fun setCustomIntKey(key: String, value: Int) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setUserIdentifier(identifier: String) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(identifier)
    }

    override fun logMessage(message: String) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(message)
    }

    override fun flush() {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
    }

    override fun recordException2(throwable: Throwable) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
