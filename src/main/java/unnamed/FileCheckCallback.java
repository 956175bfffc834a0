package unnamed;

import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.FileNotFoundException;
import java.util.Map;

/**
 * Result files of the constructor variants, checked on resume: when any is gone (the cache was
 * cleaned while away), the session cannot go on, so the error is shown and the screen closes.
 */
public final class FileCheckCallback implements KtUtils.OnPostExecute<Map<String, Boolean>> {
    public final ConstructorActivity activity;

    public FileCheckCallback(ConstructorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Map<String, Boolean> files) {
        if (files == null || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        if (files.containsValue(Boolean.FALSE)) {
            ErrorHandler.showErrorToast(activity, new FileNotFoundException());
            activity.finish();
        }
    }
}
