/*
 * Applies network type changes to a DefaultBandwidthMeter while holding its lock. When the type
 * differs from p and is not 0, 1 or 8, it sets s from h for the new type, reports through j, and
 * then resets the sample counters and the sliding percentile.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.SlidingPercentile;
import com.google.android.exoplayer2.util.NetworkTypeObserver;

public final class NetworkTypeChangeListener implements NetworkTypeObserver.Listener {

    public final DefaultBandwidthMeter bandwidthMeter;

    public NetworkTypeChangeListener(DefaultBandwidthMeter bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public final void a(int networkType) {
        DefaultBandwidthMeter bandwidthMeter = this.bandwidthMeter;
        synchronized (bandwidthMeter) {
            // Changes are applied only while p is still 0 or l is true; in every other state the
            // new type is ignored.
            if (bandwidthMeter.p == 0
                    || bandwidthMeter.l == true) {
                // Repeating the current type is a no-op; types 0, 1 and 8 are stored in p but
                // trigger no reset.
                if (bandwidthMeter.p != networkType) {
                    bandwidthMeter.p = networkType;
                    if (networkType != 1 && networkType != 0 && networkType != 8) {
                        bandwidthMeter.s = bandwidthMeter.h(networkType);
                        long nowMs = bandwidthMeter.k.d();
                        int sampleElapsedTimeMs =
                                bandwidthMeter.m > 0 ? (int) (nowMs - bandwidthMeter.n) : 0;
                        bandwidthMeter.j(sampleElapsedTimeMs, bandwidthMeter.o, bandwidthMeter.s);
                        // n takes the current time and o, r and q return to 0, so the next window
                        // starts from now.
                        bandwidthMeter.n = nowMs;
                        bandwidthMeter.o = 0;
                        bandwidthMeter.r = 0;
                        bandwidthMeter.q = 0;
                        SlidingPercentile slidingPercentile = bandwidthMeter.j;
                        // The percentile's c collection is emptied, e is set to -1 and f and g to
                        // 0, so earlier samples no longer take part.
                        slidingPercentile.c.clear();
                        slidingPercentile.e = -1;
                        slidingPercentile.f = 0;
                        slidingPercentile.g = 0;
                    }
                }
            }
        }
    }
}
