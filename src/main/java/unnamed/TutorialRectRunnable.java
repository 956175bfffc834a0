/*
 * Deferred highlight step for FeedStartTutorialLayout: when run, it highlights the last rect in
 * the captured list using offsets[1], but only if the layout is still available, has entries, and
 * still holds the captured RectEntry at the head.
 */
package unnamed;

import android.graphics.Rect;

import com.velvador.photostudio.controls.tutorial.FeedStartTutorialLayout;
import com.velvador.photostudio.controls.tutorial.RectEntry;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public final class TutorialRectRunnable implements Runnable {
    public final FeedStartTutorialLayout layout;
    public final RectEntry entry;
    public final ArrayList rects;
    public final int[] offsets;

    public TutorialRectRunnable(FeedStartTutorialLayout feedStartTutorialLayout, RectEntry rectEntry, ArrayList rects, int[] offsets) {
        this.layout = feedStartTutorialLayout;
        this.entry = rectEntry;
        this.rects = rects;
        this.offsets = offsets;
    }

    @Override
    public final void run() {
        FeedStartTutorialLayout feedStartTutorialLayout = this.layout;
        RectEntry rectEntry = this.entry;
        ArrayList rects = this.rects;
        int[] offsets = this.offsets;
        // The head comparison uses ==, so a different entry at position 0, even an equal one,
        // makes this step do nothing.
        if (!UtilsCommon.isViewUnavailable(feedStartTutorialLayout) && !UtilsCommon.isEmpty(feedStartTutorialLayout.entries) && feedStartTutorialLayout.entries.get(0) == rectEntry) {
            // Requires a non-empty rects list and an offsets array at least two long; for example,
            // with three rects the one at index 2 is used, and offsets[0] is never read.
            Rect lastRect = (Rect)rects.get(rects.size() - 1);
            feedStartTutorialLayout.highlightRect(lastRect, offsets[1]);
        }
    }
}
