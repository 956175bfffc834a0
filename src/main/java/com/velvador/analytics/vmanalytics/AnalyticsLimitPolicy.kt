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

    /** decreaseLimits never takes the hard limit below this. */
    private const val MIN_HARD_LIMIT = 1500

    /**
     * After a request was refused as too long: halves the hard limit, down to MIN_HARD_LIMIT, and
     * keeps the soft limit at 5/6 of it. Returns false, changing nothing, when already minimal.
     */
    @JvmStatic
    fun decreaseLimits(): Boolean {
        if (HARD_LIMIT_PER_SECOND <= MIN_HARD_LIMIT) return false
        HARD_LIMIT_PER_SECOND = maxOf(MIN_HARD_LIMIT, HARD_LIMIT_PER_SECOND / 2)
        SOFT_LIMIT_PER_SECOND = HARD_LIMIT_PER_SECOND * 5 / 6
        return true
    }
}
