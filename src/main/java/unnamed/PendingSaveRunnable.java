package unnamed;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** The save-on-share that waited until the result was ready to save. */
public final class PendingSaveRunnable implements Runnable {
    public final ShareActivity activity;

    public PendingSaveRunnable(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.setPreviewState(false, true);
    }
}
