package unnamed;

import androidx.activity.result.ActivityResultCallback;

import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.camera.fragment.CameraPhotoChooserFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Map;

/**
 * Result of a runtime permission request, for the three places that ask:
 * <ul>
 * <li>PermissionHelper's launcher: the result goes to the callback of the request that is
 * pending, which is then dropped;</li>
 * <li>the photo chooser pager: with storage granted, the photo lists are loaded again;</li>
 * <li>the camera photo chooser: with storage granted, the chooser's pager is refreshed.</li>
 * </ul>
 */
public final class PermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final PermissionHelper helper;
    public final PhotoChooserPagerFragment pagerFragment;
    public final CameraPhotoChooserActivity cameraActivity;

    public PermissionResultCallback(PermissionHelper helper) {
        this.helper = helper;
        this.pagerFragment = null;
        this.cameraActivity = null;
    }

    public PermissionResultCallback(PhotoChooserPagerFragment pagerFragment) {
        this.helper = null;
        this.pagerFragment = pagerFragment;
        this.cameraActivity = null;
    }

    public PermissionResultCallback(CameraPhotoChooserActivity cameraActivity) {
        this.helper = null;
        this.pagerFragment = null;
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        if (helper != null) {
            ActivityResultCallback<Map<String, Boolean>> callback = helper.resultCallback;
            helper.resultCallback = null;
            if (callback != null) callback.onActivityResult(result);
        } else if (pagerFragment != null) {
            if (!UtilsCommon.isDead(pagerFragment) && PermissionHelper.isStorageGranted(result)) {
                pagerFragment.refreshAfterPermission();
            }
        } else if (cameraActivity != null) {
            if (UtilsCommon.isDestroyed(cameraActivity) || !PermissionHelper.isStorageGranted(result)) return;
            androidx.fragment.app.Fragment chooser = cameraActivity.getSupportFragmentManager()
                    .findFragmentByTag(CameraPhotoChooserFragment.TAG);
            if (chooser == null) return;
            androidx.fragment.app.Fragment pager = chooser.getChildFragmentManager()
                    .findFragmentByTag(PhotoChooserPagerFragment.TAG);
            if (pager instanceof PhotoChooserPagerFragment) {
                ((PhotoChooserPagerFragment) pager).refreshAfterPermission();
            }
        }
    }
}
