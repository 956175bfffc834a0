/*
 * Replays a page-selected callback for the pager's current item on a given listener. The replay is
 * skipped when UtilsCommon reports the activity dead.
 */
package unnamed;

import androidx.viewpager.widget.ViewPager;

import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class PageSelectTask implements Runnable {
    public final CompositionTagActivity activity;
    public final ViewPager.OnPageChangeListener pageListener;
    public final ViewPager viewPager;

    public PageSelectTask(CompositionTagActivity activity,
                          ViewPager.OnPageChangeListener pageListener,
                          ViewPager viewPager) {
        this.activity = activity;
        this.pageListener = pageListener;
        this.viewPager = viewPager;
    }

    @Override
    public final void run() {
        CompositionTagActivity activity = this.activity;
        ViewPager.OnPageChangeListener pageListener = this.pageListener;
        ViewPager viewPager = this.viewPager;
        Objects.requireNonNull(activity);
        if (!UtilsCommon.isActivityDead(activity)) {
            // getCurrentItem is read when the task runs, not when it was created, so it reflects
            // any page change in between.
            pageListener.onPageSelected(viewPager.getCurrentItem());
        }
    }
}
