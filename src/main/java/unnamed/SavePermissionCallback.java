package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

/** Storage permission for a save was granted: the save is done again, with the same choice. */
public final class SavePermissionCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final ShareActivity activity;

    public SavePermissionCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        if (UtilsCommon.isFinishingOrDestroyed(activity) || !PermissionHelper.isStorageGranted(result)) return;
        activity.setPreviewState(activity.mSecondSaveToDevice, true);
    }
}
