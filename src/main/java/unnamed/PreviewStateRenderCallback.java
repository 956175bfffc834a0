package unnamed;

import android.net.Uri;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The drawing video is rendered: it is saved to the device. */
public final class PreviewStateRenderCallback implements ShareDrawTransitionFragment.RenderCallback {
    public final ShareDrawTransitionActivity activity;
    public final boolean off;
    public final boolean animate;

    public PreviewStateRenderCallback(ShareDrawTransitionActivity activity, boolean off, boolean animate) {
        this.activity = activity;
        this.off = off;
        this.animate = animate;
    }

    @Override
    public void onRendered(String savedVideo) {
        if (savedVideo == null || UtilsCommon.isFinishingOrDestroyed(activity) || activity.downloadViewModel == null) return;
        activity.downloadViewModel.startDownload(Uri.parse(savedVideo), null, true, false, null);
    }
}
