/*
 * Forwards a click to the camera fragment's callback as onCaptureStarted, only while the fragment
 * is alive and a callback is set.
 */
package unnamed

import android.view.View
import com.velvador.camera.CameraFragment
import com.velvador.stickers.utils.UtilsCommon

class CameraCancelClickListener(val cameraFragment: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!UtilsCommon.isFragmentDead(cameraFragment)) {
            cameraFragment.cameraCallback?.onCaptureStarted()
        }
    }
}
