/*
 * Holds an event time and a label as a ListenerSet event; invoke casts the given listener to
 * AnalyticsListener and calls X on it with no arguments.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class AnalyticsEventNotifier implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;
    public final String label;

    public AnalyticsEventNotifier(AnalyticsListener.EventTime eventTime, String label) {
        this.eventTime = eventTime;
        this.label = label;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).X();
    }
}
