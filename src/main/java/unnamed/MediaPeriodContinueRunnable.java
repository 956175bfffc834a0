/*
 * Runnable that asks the callback in a ProgressiveMediaPeriod's G field to continue loading that
 * period, but only while the period's b0 is false.
 */
package unnamed;

import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.source.SequenceableLoader;

import java.util.Objects;

/**
 * Asks the callback of the wrapped {@link ProgressiveMediaPeriod} to continue loading it.
 */
public final class MediaPeriodContinueRunnable implements Runnable {
    public final ProgressiveMediaPeriod mediaPeriod;

    public MediaPeriodContinueRunnable(ProgressiveMediaPeriod mediaPeriod) {
        this.mediaPeriod = mediaPeriod;
    }

    @Override
    public final void run() {
        ProgressiveMediaPeriod $this = this.mediaPeriod;
        if (!$this.b0) {
            SequenceableLoader.Callback callback = $this.G;
            // A null callback fails here with NullPointerException before any call; this check
            // only runs when b0 is false.
            Objects.requireNonNull(callback);
            callback.onContinueLoadingRequested($this);
        }

    }

}
