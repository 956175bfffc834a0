/*
 * Adapts a playback speed change to a ListenerSet event. invoke casts each listener to
 * AnalyticsListener and calls its c0 method, and the event time and speed are kept as final
 * fields.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.util.ListenerSet;

public final class PlaybackSpeedChangedEvent implements ListenerSet.Event {
    public final AnalyticsListener.EventTime eventTime;
    public final float playbackSpeed;

    public PlaybackSpeedChangedEvent(AnalyticsListener.EventTime eventTime, float playbackSpeed) {
        this.eventTime = eventTime;
        this.playbackSpeed = playbackSpeed;
    }

    @Override
    public final void invoke(Object listener) {
        ((AnalyticsListener) listener).c0();
    }
}
