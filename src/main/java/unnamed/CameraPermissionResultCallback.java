package unnamed;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import com.velvador.photostudio.fragments.PhotoChooserCameraPreviewFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

/**
 * Camera preview's permission result: with the camera granted, the preview (hidden while the
 * permission was missing) shows again and the chooser is told to refresh.
 */
public final class CameraPermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final PhotoChooserCameraPreviewFragment fragment;

    public CameraPermissionResultCallback(PhotoChooserCameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        if (UtilsCommon.isDead(fragment) || !PermissionHelper.isCameraGranted(result)) return;
        View view = fragment.getView();
        if (view != null) view.setVisibility(View.VISIBLE);
        PhotoChooserPagerFragment.PhotoChooserClient client = fragment.getClient();
        if (client != null) client.refreshAfterPermission();
    }
}
