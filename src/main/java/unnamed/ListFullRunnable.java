package unnamed;

import com.velvador.photostudio.fragments.PhotoMultiListFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Every slot is filled and auto-proceed is on: goes on as a tap on the next button would. */
public final class ListFullRunnable implements Runnable {
    public final PhotoMultiListFragment fragment;

    public ListFullRunnable(PhotoMultiListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.nextFab.performClick();
    }
}
