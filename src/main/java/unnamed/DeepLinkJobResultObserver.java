package unnamed;

import android.content.Intent;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.photostudio.fragments.WebErrorAlertDialog;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Outcome of the job a deep link started: its screens are opened in a fresh task and the loading
 * screen closes; a failure shows the retry/cancel dialog instead.
 */
public final class DeepLinkJobResultObserver implements Observer<StatedData<Intent[]>> {
    public final DeepLinksActivity activity;

    public DeepLinkJobResultObserver(DeepLinksActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(StatedData<Intent[]> data) {
        if (data == null || data.getState() == StatedData.State.PROCESS || UtilsCommon.isFinishingOrDestroyed(activity)) {
            return;
        }
        Intent[] intents = data.getValue();
        if (data.getState() == StatedData.State.OK && intents != null && intents.length > 0) {
            intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivities(intents);
            activity.finish();
            return;
        }
        if (activity.getSupportFragmentManager().findFragmentByTag(WebErrorAlertDialog.TAG) == null) {
            new WebErrorAlertDialog().show(activity.getSupportFragmentManager(), WebErrorAlertDialog.TAG);
        }
    }
}
