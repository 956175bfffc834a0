package unnamed;

import com.velvador.photostudio.activities.WebShareActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** Saves the shared result on its own once the share screen has opened (auto_save). */
public final class AutoSaveRunnable implements Runnable {
    public final WebShareActivity activity;

    public AutoSaveRunnable(WebShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFinishingOrDestroyed(activity) || activity.shareProcessor == null) return;
        activity.shareProcessor.saveAndShare();
    }
}
