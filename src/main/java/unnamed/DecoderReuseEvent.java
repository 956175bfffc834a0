/*
 * Holds an event time, a format and a decoder reuse evaluation so a ListenerSet can deliver the
 * event to each AnalyticsListener through invoke.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.util.ListenerSet;

/** {@link ListenerSet.Event} that notifies an {@link AnalyticsListener} of a format and decoder reuse evaluation. */
public final class DecoderReuseEvent implements ListenerSet.Event {

    public final AnalyticsListener.EventTime eventTime;
    public final Format format;
    public final DecoderReuseEvaluation reuseEvaluation;

    public DecoderReuseEvent(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation reuseEvaluation) {
        this.eventTime = eventTime;
        this.format = format;
        this.reuseEvaluation = reuseEvaluation;
    }

    @Override
    public final void invoke(Object listener) {
        AnalyticsListener $this = (AnalyticsListener) listener;
        // The listener's i0, D and z are called in this order with no arguments; none of the three
        // stored values is passed to them.
        $this.i0();
        $this.D();
        $this.z();
    }
}
