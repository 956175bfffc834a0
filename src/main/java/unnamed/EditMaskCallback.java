package unnamed;

import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Outcome of applying an edited mask on the result screen: the pending edit is dropped; on
 * success the edited image becomes the result and is shown, on failure the error is shown.
 */
public final class EditMaskCallback implements KtUtils.OnPostExecute<StatedData> {
    public final ResultActivity activity;

    public EditMaskCallback(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(StatedData data) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.mEditMaskResultEvent = null;
        if (data != null && data.getState() == StatedData.State.OK) {
            activity.mResultEvent = (ProcessingResultEvent) data.getValue();
            activity.showResultWhenResumed();
        } else {
            Throwable error = data != null ? data.getError() : null;
            if (error != null) ErrorHandler.showErrorToast(activity, error);
        }
    }
}
