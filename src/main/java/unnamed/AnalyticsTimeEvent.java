/*
 * A ListenerSet event that keeps one event time; when it is invoked for a listener, it casts that
 * listener to AnalyticsListener and calls its no-argument Z method.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class AnalyticsTimeEvent implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;

    public AnalyticsTimeEvent(AnalyticsListener.EventTime eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).Z();
    }
}
