/*
 * Holds an event time, load info and media load data for delivery by a ListenerSet; invoke casts
 * each listener to AnalyticsListener and calls its r with no arguments, so none of the three
 * stored values reaches the listener.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.util.ListenerSet;

/** {@link ListenerSet.Event} that notifies an {@link AnalyticsListener} of a load event. */
public final class LoadCompletedEvent implements ListenerSet.Event {

    public final AnalyticsListener.EventTime eventTime;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData mediaLoadData;

    public LoadCompletedEvent(AnalyticsListener.EventTime eventTime, LoadEventInfo loadInfo, MediaLoadData mediaLoadData) {
        this.eventTime = eventTime;
        this.loadInfo = loadInfo;
        this.mediaLoadData = mediaLoadData;
    }

    /**
     * A listener that is not an AnalyticsListener makes the cast throw ClassCastException.
     */
    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).r();
    }
}
