/*
 * Runnable that gets an event time from the AnalyticsCollector it holds through l0 and wraps it in
 * an AnalyticsEventDispatch. It stores that time in the collector's s under key 1036, hands the
 * dispatch to the collector's listener set t through b, then calls a and c on that set.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class AnalyticsCollectorDispatchRunnable
        implements Runnable {

    public final AnalyticsCollector collector;

    public AnalyticsCollectorDispatchRunnable(
            AnalyticsCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        AnalyticsCollector analyticsCollector =
                collector;
        AnalyticsListener.EventTime
                eventTime =
                analyticsCollector.l0();
        AnalyticsEventDispatch
                eventDispatch =
                new AnalyticsEventDispatch(
                        eventTime);
        analyticsCollector.s.put(
                1036,
                eventTime);
        ListenerSet<AnalyticsListener>
                listenerSet =
                analyticsCollector.t;
        // Same key 1036 as the put above, so the stored time and the queued dispatch share one id.
        listenerSet.b(
                1036,
                eventDispatch);
        listenerSet.a();
        listenerSet.c();
    }
}
