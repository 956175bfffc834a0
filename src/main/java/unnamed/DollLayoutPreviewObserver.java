package unnamed;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.doll.DollLayoutResources;
import com.velvador.photostudio.doll.DollLayoutViewFragment;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The made layout: a video plays in the player view, an image shows in the collage. The image
 * gets a new cache signature per result, as the same file name may hold a new result.
 */
public final class DollLayoutPreviewObserver implements Observer<DollResourcesState<DollLayoutResources>> {
    public final DollLayoutViewFragment fragment;
    public final Context context;

    public DollLayoutPreviewObserver(DollLayoutViewFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onChanged(DollResourcesState<DollLayoutResources> state) {
        if (state == null || state.status != DollResourcesState.Status.OK || state.data == null
                || UtilsCommon.isDead(fragment)) return;
        ProcessingResultEvent event = state.data.event;
        if (fragment.videoPlayerManager != null) {
            fragment.videoPlayerManager.release();
            fragment.videoPlayerManager = null;
        }
        boolean video = event.kind == ProcessingResultEvent.Kind.VIDEO;
        fragment.playerView.setVisibility(video ? View.VISIBLE : View.GONE);
        if (video) {
            fragment.videoPlayerManager = new VideoPlayerManager(fragment.getViewLifecycleOwner().getLifecycle(),
                    context, fragment.playerView, event.localUri, NewPhotoChooserActivity.soundVolume(), null);
        } else {
            fragment.signature = event.localUri + "#" + event.sessionId;
            fragment.collage.setImageUri(event.localUri);
        }
    }
}
