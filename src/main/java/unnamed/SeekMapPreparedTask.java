/*
 * Runnable that applies a newly found SeekMap to a ProgressiveMediaPeriod. It sets the period's O,
 * P, Q and R fields, reports P, the map's c() result and Q to the ProgressiveMediaSource held in
 * w, and calls x() unless L is set. The field writes must come before the report, because the
 * report reads P and Q.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

public final class SeekMapPreparedTask implements Runnable {

    public final SeekMap seekMap;
    public final ProgressiveMediaPeriod period;

    public SeekMapPreparedTask(ProgressiveMediaPeriod progressiveMediaPeriod, SeekMap seekMap) {
        this.period = progressiveMediaPeriod;
        this.seekMap = seekMap;
    }

    @Override
    public final void run() {
        ProgressiveMediaPeriod progressiveMediaPeriod = period;
        SeekMap seekMap = this.seekMap;
        // When H is non-null, the found map is replaced by an Unseekable map with the value
        // Long.MIN_VALUE + 1 and 0. Otherwise the found map itself is stored.
        progressiveMediaPeriod.O = progressiveMediaPeriod.H == null ? seekMap : new SeekMap.Unseekable(-9223372036854775807L, 0L);
        // P and Q are read from the found map, not from O, so they keep its values even when O was
        // replaced.
        progressiveMediaPeriod.P = seekMap.i();
        // Q is true only when V is -1 and the map's i() equals Long.MIN_VALUE + 1.
        progressiveMediaPeriod.Q = progressiveMediaPeriod.V == -1 && seekMap.i() == -9223372036854775807L;
        // R becomes 7 when Q is true and 1 otherwise.
        progressiveMediaPeriod.R = !progressiveMediaPeriod.Q ? 1 : 7;
        ((ProgressiveMediaSource) progressiveMediaPeriod.w).u(progressiveMediaPeriod.P, seekMap.c(), progressiveMediaPeriod.Q);
        // x() runs only while L is false, after the source has been told the new values.
        if (!progressiveMediaPeriod.L) {
            progressiveMediaPeriod.x();
        }
    }
}
