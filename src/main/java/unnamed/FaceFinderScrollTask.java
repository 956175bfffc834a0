package unnamed;

import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Runs after a face finder batch was asked for: shows the progress row at the end of the list
 * while the finder runs, and scrolls to it.
 */
public final class FaceFinderScrollTask implements Runnable {
    public final PhotoChooserImageFragment fragment;

    public FaceFinderScrollTask(PhotoChooserImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isDead(fragment) || fragment.faceProgressAdapter == null || fragment.layoutManager == null) return;
        fragment.faceProgressAdapter.setVisible(fragment.isFaceFinderRunning);
        int count = fragment.layoutManager.getItemCount();
        if (fragment.isFaceFinderRunning && count > 0) {
            fragment.recyclerView.smoothScrollToPosition(count - 1);
        }
    }
}
