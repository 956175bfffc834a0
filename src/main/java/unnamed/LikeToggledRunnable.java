package unnamed;

import com.velvador.photostudio.events.MixLikeEvent;
import com.velvador.photostudio.models.CompositionModel;

import org.greenrobot.eventbus.EventBus;

/** After a like or unlike, tells the other screens the refreshed like count and state. */
public final class LikeToggledRunnable implements Runnable {
    public final long compositionId;
    public final CompositionModel compositionModel;

    public LikeToggledRunnable(long compositionId, CompositionModel compositionModel) {
        this.compositionId = compositionId;
        this.compositionModel = compositionModel;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new MixLikeEvent(compositionId, compositionModel.likes, compositionModel.meLiked));
    }
}
