/*
 * Observes the state of a composition-create request for a CompositionPostActivity. Null and
 * in-progress updates are ignored. A finished update without a composition shows an error toast,
 * but only if dismissProgress reports true. A finished update with a composition stores it on the
 * activity, drops the sticky RewardedEvent, hides progress and closes the activity.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.activities.CompositionPostActivity;
import com.velvador.photostudio.events.RewardedEvent;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public final class CompositionCreateObserver implements Observer {

    public final CompositionPostActivity activity;

    public CompositionCreateObserver(CompositionPostActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object data) {
        CompositionPostActivity activity = this.activity;
        StatedData statedData = (StatedData) data;
        Objects.requireNonNull(activity);
        // Only finished states pass this check; PROCESS means the request is still running, so the
        // activity is left untouched.
        if (statedData == null || statedData.getState() == StatedData.State.PROCESS) {
            return;
        }
        CompositionModel createdComposition = (CompositionModel) statedData.getValue();
        if (createdComposition == null) {
            // The toast depends on dismissProgress returning true; when it returns false the
            // failure is dropped without a message.
            if (activity.dismissProgress()) {
                Throwable error = statedData.getError();
                // The error's message is appended to a fixed prefix; when there is no error, null
                // is passed in its place.
                String statedErrorText = StringUtils.concat("Composition create error: ",
                        error != null ? error.getMessage() : null);
                ToastUtils.makeToast(activity.getApplicationContext(), statedErrorText, ToastType.ERROR).show();
                return;
            }
            return;
        }
        activity.mCreatedComposition = createdComposition;
        // Removing the sticky RewardedEvent keeps EventBus from delivering it to subscribers that
        // register after the composition exists.
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        activity.dismissProgress();
        activity.finish();
    }

}
