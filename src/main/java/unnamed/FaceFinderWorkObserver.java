package unnamed;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Follows the face finder work this fragment enqueued. Once it has finished, the work id is
 * cleared so a further batch can be asked for; "end_reached" in its output means all photos were
 * scanned and no more batches are needed.
 */
public final class FaceFinderWorkObserver implements Observer<WorkInfo> {
    public final PhotoChooserImageFragment fragment;

    public FaceFinderWorkObserver(PhotoChooserImageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(WorkInfo info) {
        if (info == null || !info.getState().isFinished()) return;
        if (!info.getId().equals(fragment.faceFinderWorkId)) return;
        fragment.faceFinderWorkId = null;
        fragment.isFaceFinderRunning = false;
        if (info.getOutputData().getBoolean("end_reached", false)) {
            fragment.faceFinderDone = true;
        }
        if (UtilsCommon.isDead(fragment) || fragment.faceProgressAdapter == null) return;
        fragment.faceProgressAdapter.setVisible(false);
        fragment.updateEmptyView();
    }
}
