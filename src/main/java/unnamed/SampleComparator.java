/*
 * Stateless comparator that orders SlidingPercentile samples ascending by their int field a, using
 * subtraction: a of 3 against 7 gives -4, so the first sample sorts earlier.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.SlidingPercentile;

import java.util.Comparator;

public final class SampleComparator implements Comparator {
    public static final SampleComparator INSTANCE = new SampleComparator();

    @Override
    public final int compare(Object obj, Object obj2) {
        SlidingPercentile.Sample sample = (SlidingPercentile.Sample) obj;
        SlidingPercentile.Sample sample2 = (SlidingPercentile.Sample) obj2;
        int i = SlidingPercentile.a;
        // Equal fields give 0, so the two samples are treated as equal in order.
        return sample.a - sample2.a;
    }
}
