/*
 * Sorts Format objects in descending order of their int field x by subtracting the first
 * argument's value from the second's.
 */
package unnamed;

import com.google.android.exoplayer2.Format;

import java.util.Comparator;

public final class FormatBitrateComparator implements Comparator {
    public static final FormatBitrateComparator INSTANCE = new FormatBitrateComparator();

    @Override
    public final int compare(Object format1, Object format2) {
        return ((Format) format2).x - ((Format) format1).x;
    }
}
