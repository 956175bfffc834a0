package com.velvador.analytics.vmanalytics

/**
 * Limits applied to analytics logging.
 */
object AnalyticsLimitPolicy {

    /**
     * Both limits are mutable fields, so callers can change them at runtime.
     */
    @JvmField
    var SOFT_LIMIT_PER_SECOND: Int = 5000

    @JvmField
    var HARD_LIMIT_PER_SECOND: Int = 6000
}
