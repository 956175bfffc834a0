package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.services.Share;

import java.io.File;

/**
 * Sharing to an app that takes a sticker: the sticker file is got ready off the main thread, then
 * the share goes on on the main thread with it.
 */
public final class ShareFileTask implements Runnable {
    public final ShareActivity activity;
    public final Intent shareIntent;
    public final AppShareItem item;

    public ShareFileTask(ShareActivity activity, Intent shareIntent, AppShareItem item) {
        this.activity = activity;
        this.shareIntent = shareIntent;
        this.item = item;
    }

    @Override
    public void run() {
        final File file = Share.getSwipeUpStickerFile(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.shareWithIntent(shareIntent, item, file);
            }
        });
    }
}
