/*
 * Gets the swipe-up sticker file for the share-drawing activity on whatever thread runs this. It
 * then hands the intent, share item and file to ShareDrawTransitionRunnable on the main thread.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.services.Share;

import java.io.File;
import java.util.Objects;

public final class ShareDrawRunnable implements Runnable {
    public final ShareDrawTransitionActivity drawActivity;
    public final Intent shareIntent;
    public final AppShareItem shareItem;

    public ShareDrawRunnable(final ShareDrawTransitionActivity drawActivity, final Intent shareIntent, final AppShareItem shareItem) {
        this.drawActivity = drawActivity;
        this.shareIntent = shareIntent;
        this.shareItem = shareItem;
    }

    @Override
    public final void run() {
        final ShareDrawTransitionActivity drawActivity = this.drawActivity;
        final Intent shareIntent = this.shareIntent;
        final AppShareItem shareItem = this.shareItem;
        // A null activity fails here, before any file work or posting.
        Objects.requireNonNull(drawActivity);
        // The file is fetched on the executing thread. Only the follow-up step, which receives it
        // as a constructor argument, is moved to the main looper.
        final File swipeUpStickerFile = Share.getSwipeUpStickerFile(drawActivity);
        // Continue on the main thread once the file is ready
        new Handler(Looper.getMainLooper()).post(new ShareDrawTransitionRunnable(drawActivity, shareIntent, shareItem, swipeUpStickerFile));
    }
}
