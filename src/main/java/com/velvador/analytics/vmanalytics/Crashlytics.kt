/*
 * Declares the crash-reporting calls the app makes, a `StubCrashlytics` whose every method does
 * nothing, and a `Holder` object that keeps a nullable active delegate beside a ready stub
 * instance.
 */
package com.velvador.analytics.vmanalytics

interface Crashlytics {
    fun setCustomKey2(key: String, value: String)
    fun setCustomIntKey(key: String, value: Int)
    fun setUserIdentifier(id: String)
    fun logMessage(msg: String)
    fun flush()
    fun recordException2(t: Throwable)

    /** No-op implementation. */
    class StubCrashlytics : Crashlytics {
        override fun setCustomKey2(key: String, value: String) {}
        override fun setCustomIntKey(key: String, value: Int) {}
        override fun setUserIdentifier(id: String) {}
        override fun logMessage(msg: String) {}
        override fun flush() {}
        override fun recordException2(t: Throwable) {}
    }

    /** Holder for the active Crashlytics implementation and its stub. */
    object Holder {
        @Volatile
        @JvmField
        var delegate: Crashlytics? = null

        /**
         * The stub is built eagerly, so a no-op instance is always available while `delegate` is
         * still null.
         */
        @JvmField
        var stubInstance: StubCrashlytics = StubCrashlytics()
    }
}
