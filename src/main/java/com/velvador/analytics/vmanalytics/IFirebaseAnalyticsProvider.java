package com.velvador.analytics.vmanalytics;

/**
 * An analytics provider that can also report exceptions.
 */
public interface IFirebaseAnalyticsProvider extends IVMAnalyticProvider {

    void logException(Throwable exception);
}
