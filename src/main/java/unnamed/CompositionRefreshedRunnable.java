package unnamed;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.db.HistorySource;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * An outdated composition was refreshed: it is now recorded in history, which onCreate skipped
 * while the refresh was pending.
 */
public final class CompositionRefreshedRunnable implements Runnable {
    public final NewPhotoChooserActivity activity;

    public CompositionRefreshedRunnable(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (UtilsCommon.isActivityFinishing(activity) || activity.templateModel == null) return;
        HistorySource.putAsync(activity, activity.templateModel);
    }
}
