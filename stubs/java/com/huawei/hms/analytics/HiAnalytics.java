/*
 * Stand-in for Huawei Mobile Services analytics (com.huawei.hms.analytics.HiAnalytics), a host
 * analytics service that is not on Maven Central. getInstance gives an instance that sends
 * nothing.
 */
package com.huawei.hms.analytics;

import android.content.Context;

public final class HiAnalytics {
    private static HiAnalytics instance;

    private HiAnalytics() {
    }

    public static synchronized HiAnalytics getInstance(Context context) {
        if (instance == null) instance = new HiAnalytics();
        return instance;
    }
}
