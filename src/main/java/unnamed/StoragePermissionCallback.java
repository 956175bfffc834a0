package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.web.WebShareProcessor;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

/**
 * The storage permission asked for a save was granted: the save runs again (the drawing share
 * screen's preview save, or the web share processor's save-and-share).
 */
public final class StoragePermissionCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final ShareDrawTransitionActivity activity;
    public final WebShareProcessor processor;

    public StoragePermissionCallback(ShareDrawTransitionActivity activity) {
        this.activity = activity;
        this.processor = null;
    }

    public StoragePermissionCallback(WebShareProcessor processor) {
        this.activity = null;
        this.processor = processor;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        if (!PermissionHelper.isStorageGranted(result)) return;
        if (activity != null) {
            if (!UtilsCommon.isFinishingOrDestroyed(activity)) activity.setPreviewState(false, true);
        } else if (processor != null) {
            processor.saveAndShare();
        }
    }
}
