/*
 * Finishes the hosting activity when the camera's close control is clicked, unless the camera
 * fragment is no longer valid.
 */
package unnamed

import android.app.Activity
import android.view.View
import com.velvador.camera.CameraFragment
import com.velvador.stickers.utils.UtilsCommon

class CameraCloseClickListener(private val cameraFragment: CameraFragment, private val activity: Activity?) : View.OnClickListener {
    override fun onClick(view: View) {
        if (UtilsCommon.isFragmentInvalid(cameraFragment)) {
            return
        }
        activity!!.finish()
    }

}
