/*
 * Runnable that passes a fixed DecoderCounters object to the listener in the dispatcher's b by
 * calling n on it. The dispatcher and the counters are both set at construction, so every run
 * reports the same counters object.
 */
package unnamed;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.util.Util;

public final class AudioDecoderCountersRunnable implements Runnable {

    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final DecoderCounters decoderCounters;

    public AudioDecoderCountersRunnable(AudioRendererEventListener.EventDispatcher dispatcher,
                                        DecoderCounters decoderCounters) {
        this.dispatcher = dispatcher;
        this.decoderCounters = decoderCounters;
    }

    @Override
    public void run() {
        AudioRendererEventListener.EventDispatcher eventDispatcher =
                dispatcher;
        DecoderCounters counters = decoderCounters;
        // The listener is read from the dispatcher when run executes, not at construction, so run
        // uses whatever b holds at that moment.
        AudioRendererEventListener audioRendererEventListener =
                eventDispatcher.b;
        int utilValue = Util.a;
        audioRendererEventListener.n(
                counters
        );
    }
}
