/*
 * Hides the camera tutorial's main text and overlay by setting both to GONE. This only happens
 * while the controller is not yet marked hidden and the fragment is still active.
 */
package unnamed

import android.view.View
import com.velvador.camera.CameraFragment
import com.velvador.stickers.utils.UtilsCommon

class CameraTutorialHideRunnable(
    private val controller: CameraFragment.CameraTutorialController,
    private val fragment: CameraFragment
) : Runnable {

    override fun run() {
        val controller = controller
        if (!controller.isHidden) {
            val fragment = fragment
            if (!UtilsCommon.isFragmentInactive(fragment)) {
                controller.mainText.visibility = View.GONE
                controller.overlay.visibility = View.GONE
            }
        }
    }
}
