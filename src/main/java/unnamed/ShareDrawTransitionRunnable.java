/*
 * Runnable that, if the ShareDrawTransitionActivity is still available when it runs, calls
 * shareWithFile with the intent, share item and file fixed at construction. Since run can happen
 * later than construction, the availability check turns runs after the activity is gone into
 * no-ops.
 */
package unnamed;

import android.content.Intent;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.Objects;

public final class ShareDrawTransitionRunnable
        implements Runnable {

    public final ShareDrawTransitionActivity activity;
    public final AppShareItem shareItem;
    public final File file;
    public final Intent intent;

    /**
     * The constructor takes the intent before the share item, the same order shareWithFile uses,
     * while the fields are declared in another order.
     */
    public ShareDrawTransitionRunnable(ShareDrawTransitionActivity activity,
                                       Intent intent,
                                       AppShareItem appShareItem,
                                       File file) {
        this.activity = activity;
        this.intent = intent;
        this.shareItem = appShareItem;
        this.file = file;
    }

    @Override
    public void run() {
        ShareDrawTransitionActivity shareDrawTransitionActivity =
                activity;
        Intent intent = this.intent;
        AppShareItem item =
                shareItem;
        File file = this.file;

        // A null activity throws NullPointerException here, before the availability check.
        Objects.requireNonNull(
                shareDrawTransitionActivity
        );

        boolean nonContainerCallback =
                UtilsCommon
                        .isActivityUnavailable(shareDrawTransitionActivity);
        if (!nonContainerCallback) {
            shareDrawTransitionActivity
                    .shareWithFile(intent, item, file);
        }
    }
}
