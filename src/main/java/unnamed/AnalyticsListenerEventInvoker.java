/*
 * ListenerSet event that holds an event time and an event type. invoke casts the listener it gets
 * to AnalyticsListener, so a listener of any other type throws ClassCastException, and then calls
 * q0 and Y on it in that order.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class AnalyticsListenerEventInvoker
        implements ListenerSet.Event {

    public final AnalyticsListener.EventTime eventTime;
    public final int eventType;

    public AnalyticsListenerEventInvoker(AnalyticsListener.EventTime eventTime,
                                         int eventType) {
        this.eventTime = eventTime;
        this.eventType = eventType;
    }

    @Override
    public void invoke(Object listener) {
        AnalyticsListener analyticsListener =
                (AnalyticsListener) listener;

        analyticsListener.q0();
        analyticsListener.Y();
    }
}
