package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The rendered layout is saved (NeuroShareBitmapTask): the lock over the screen is lifted and the
 * share screen opens with the saved image. Nothing opens when saving failed.
 */
public final class NeuroShareResultCallback implements KtUtils.OnPostExecute<ProcessingResultEvent> {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final NeuroPortraitLayoutActivity activity;
    public final String styleId;
    public final String layoutId;

    public NeuroShareResultCallback(NeuroPortraitLayoutViewFragment fragment, NeuroPortraitLayoutActivity activity,
                                    String styleId, String layoutId) {
        this.fragment = fragment;
        this.activity = activity;
        this.styleId = styleId;
        this.layoutId = layoutId;
    }

    @Override
    public void onResult(ProcessingResultEvent event) {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.lockFrame.setVisibility(View.GONE);
        if (event != null && !UtilsCommon.isFinishingOrDestroyed(activity)) {
            fragment.launchShare(activity, event, styleId, layoutId);
        }
    }
}
