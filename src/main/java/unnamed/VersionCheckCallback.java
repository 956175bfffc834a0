package unnamed;

import com.velvador.photostudio.activities.BlockedVersionActivity;
import com.velvador.photostudio.utils.AppVersionChecker;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Outcome of the update check on the blocked-version screen: when no update flow could start,
 * the dialog that leads to the store is shown instead.
 */
public final class VersionCheckCallback implements AppVersionChecker.Callback {
    public final BlockedVersionActivity activity;

    public VersionCheckCallback(BlockedVersionActivity activity) {
        this.activity = activity;
    }

    public void onCheckResult(boolean updateFlowStarted) {
        if (updateFlowStarted || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.showUpdateDialog();
    }
}
