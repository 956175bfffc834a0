package unnamed;

import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * After the stickers list was refilled and laid out: the create button is placed for the current
 * scroll position at once, without waiting for a scroll.
 */
public final class UpdateRunnable implements Runnable {
    public final SNDStickersResultFragment fragment;

    public UpdateRunnable(SNDStickersResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.scrollListener == null || fragment.recyclerView == null) return;
        fragment.scrollListener.onScrolled(fragment.recyclerView, 0, 0);
    }
}
