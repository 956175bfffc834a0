package unnamed;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.events.RewardedEvent;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The drawing screen removed the watermark: handled as a watermark reward is (the rendered share
 * files are dropped, and a save-on-share saves again).
 */
public final class WatermarkRemovedRunnable implements Runnable {
    public final ShareActivity activity;

    public WatermarkRemovedRunnable(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.handle((RewardedEvent) null);
    }
}
