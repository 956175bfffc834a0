/*
 * Starts the held fragment's camera by calling startCamera(true), unless UtilsCommon reports that
 * fragment inactive.
 */
package unnamed

import com.velvador.camera.CameraFragment
import com.velvador.stickers.utils.UtilsCommon

class CameraStartRunnable(private val fragment: CameraFragment) : Runnable {

    override fun run() {
        val fragment = fragment
        if (!UtilsCommon.isFragmentInactive(fragment)) {
            fragment.startCamera(true)
        }
    }
}
