/*
 * A shared comparator for span info records that orders them by b descending, then by c ascending,
 * then by d ascending, using their natural compareTo order.
 */
package unnamed;

import com.google.android.exoplayer2.ui.SpannedToHtmlConverter;

import java.util.Comparator;

public final class SpanInfoComparator implements Comparator {

    public static final SpanInfoComparator instance = new SpanInfoComparator();

    @Override
    public final int compare(Object a, Object b) {
        SpannedToHtmlConverter.SpanInfo infoA = (SpannedToHtmlConverter.SpanInfo) a;
        SpannedToHtmlConverter.SpanInfo infoB = (SpannedToHtmlConverter.SpanInfo) b;
        // The arguments are swapped, so a larger b sorts first: with b values 5 and 2, the record
        // with 5 comes ahead.
        int startCompare =
                Integer.compare(infoB.b, infoA.b);
        if (startCompare != 0) {
            return startCompare;
        }
        startCompare = infoA.c.compareTo(infoB.c);
        if (startCompare != 0) {
            return startCompare;
        }
        return infoA.d.compareTo(infoB.d);
    }

}
