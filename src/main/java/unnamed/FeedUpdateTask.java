package unnamed;

import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class FeedUpdateTask implements Runnable {
    public final FeedFragment fragment;

    public FeedUpdateTask(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FeedFragment fragment = this.fragment;
        // Reloads only if a loader exists, data changed, the user can see the fragment and it is
        // still alive.
        if (fragment.feedLoader != null && fragment.dataChanged && fragment.visibleToUser
                && !UtilsCommon.isFragmentDead(fragment)) {
            fragment.feedLoader.load(fragment.request, fragment.params);
        }
    }
}
