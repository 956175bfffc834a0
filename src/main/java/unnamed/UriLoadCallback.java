package unnamed;

import com.velvador.photostudio.activities.CompositionPostActivity;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Checked on every resume: when the result file to post is gone (or storage is absent), the error
 * is shown and the screen closes, as there is nothing left to post.
 */
public final class UriLoadCallback implements KtUtils.OnPostExecute<Throwable> {
    public final CompositionPostActivity activity;

    public UriLoadCallback(CompositionPostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Throwable error) {
        if (error == null || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        ErrorHandler.showErrorToast(activity, error);
        activity.finish();
    }
}
