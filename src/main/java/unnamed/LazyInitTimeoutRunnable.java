package unnamed;

import android.content.Context;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** Lazy init took too long: the pending auto-hide of the background overlay runs now. */
public final class LazyInitTimeoutRunnable implements Runnable {
    public final NewPhotoChooserActivity activity;
    public final Context context;

    public LazyInitTimeoutRunnable(NewPhotoChooserActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        if (UtilsCommon.isActivityFinishing(activity) || !activity.pendingAutoHide) return;
        activity.hideBackgroundOverlay(context);
    }
}
