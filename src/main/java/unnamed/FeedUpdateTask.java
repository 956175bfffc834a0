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
        // Starts the clips of the items in view, when the page is still shown, alive and not
        // covered by a tutorial popup.
        if (fragment.comboClipAnimator != null && fragment.visible
                && !UtilsCommon.isFragmentDead(fragment) && !fragment.hasTutorialPopup()) {
            fragment.comboClipAnimator.startFocusedClips(fragment.layoutManager, fragment.recyclerView);
        }
    }
}
