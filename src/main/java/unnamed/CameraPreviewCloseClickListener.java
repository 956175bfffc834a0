/*
 * Closes the host activity of the camera preview fragment when the view is clicked, using the
 * activity's exit transition.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velvador.photostudio.fragments.PhotoChooserCameraPreviewFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class CameraPreviewCloseClickListener implements View.OnClickListener {
    public final PhotoChooserCameraPreviewFragment fragment;

    public CameraPreviewCloseClickListener(PhotoChooserCameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Fragment fragment = this.fragment;
        // The click is ignored once the fragment is unavailable, so requireActivity, which throws
        // when there is no host activity, is not reached.
        if (!UtilsCommon.isFragmentUnavailable(fragment)) {
            Activity activity = fragment.requireActivity();
            activity.finishAfterTransition();
        }
    }
}
