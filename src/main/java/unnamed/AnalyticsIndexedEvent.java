/*
 * ListenerSet event that casts each listener to AnalyticsListener and calls its B method, holding
 * the EventTime and int index given at construction.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class AnalyticsIndexedEvent implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;
    public final int index;

    public AnalyticsIndexedEvent(AnalyticsListener.EventTime eventTime, int i) {
        this.eventTime = eventTime;
        this.index = i;
    }

    /**
     * A listener of any other type makes the cast throw ClassCastException.
     */
    @Override
    public final void invoke(Object obj) {
        ((AnalyticsListener) obj).B();
    }
}
