package unnamed;

import androidx.fragment.app.Fragment;

import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Outcome of applying an edited mask on the postprocessing screen: the pending edit is dropped;
 * on success the result view shows the edited image, on failure the error is shown.
 */
public final class EditMaskErrorCallback implements KtUtils.OnPostExecute<StatedData> {
    public final PostprocessingActivity activity;

    public EditMaskErrorCallback(PostprocessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(StatedData data) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.mEditMaskResultEvent = null;
        if (data != null && data.getState() == StatedData.State.OK) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
            if (fragment instanceof PostprocessingViewFragment) {
                ((PostprocessingViewFragment) fragment).updateContent(activity.mResultInfo, null);
            }
            activity.updateEditMaskMenu(true);
        } else {
            Throwable error = data != null ? data.getError() : null;
            if (error != null) ErrorHandler.showErrorToast(activity, error);
        }
    }
}
