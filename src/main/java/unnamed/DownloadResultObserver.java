package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.services.DownloadViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * A save to the device finished: the share screen keeps the saved file's uri (it is returned to
 * the caller and not saved twice); nothing else starts.
 */
public final class DownloadResultObserver implements Observer<DownloadViewModel.DownloadResult> {
    public final ShareActivity shareActivity;
    public final ShareDrawTransitionActivity drawActivity;

    public DownloadResultObserver(ShareActivity activity) {
        this.shareActivity = activity;
        this.drawActivity = null;
    }

    public DownloadResultObserver(ShareDrawTransitionActivity activity) {
        this.shareActivity = null;
        this.drawActivity = activity;
    }

    @Override
    public void onChanged(DownloadViewModel.DownloadResult result) {
        if (result == null) return;
        if (shareActivity != null) {
            if (UtilsCommon.isFinishingOrDestroyed(shareActivity)) return;
            shareActivity.mDownloadedUri = result.getUri();
        } else if (drawActivity != null) {
            if (UtilsCommon.isFinishingOrDestroyed(drawActivity)) return;
            drawActivity.mDownloadedUri = result.getUri();
        }
    }
}
