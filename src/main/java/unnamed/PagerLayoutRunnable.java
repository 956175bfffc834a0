package unnamed;

import android.view.ViewGroup;

import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Landscape: applies the pager's fixed height again once the first layout has settled. */
public final class PagerLayoutRunnable implements Runnable {
    public final PhotoChooserPagerFragment fragment;
    public final ViewGroup.LayoutParams params;

    public PagerLayoutRunnable(PhotoChooserPagerFragment fragment, ViewGroup.LayoutParams params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void run() {
        if (UtilsCommon.isDead(fragment) || fragment.getViewPager() == null) return;
        fragment.getViewPager().setLayoutParams(params);
        fragment.getViewPager().requestLayout();
    }
}
