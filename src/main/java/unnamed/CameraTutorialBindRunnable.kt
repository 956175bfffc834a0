/*
 * Fills a camera tutorial's views from a NeuroCameraTutorial: the localized main, left and right
 * texts, plus the left and right images loaded through the controller. Nothing changes once the
 * controller is marked hidden or the fragment is inactive.
 */
package unnamed

import com.velvador.camera.CameraFragment
import com.velvador.photostudio.models.config.Settings
import com.velvador.stickers.utils.UtilsCommon

class CameraTutorialBindRunnable(
    private val controller: CameraFragment.CameraTutorialController,
    private val fragment: CameraFragment,
    private val tutorial: Settings.PhotoChooserItem.NeuroCameraTutorial
) : Runnable {

    override fun run() {
        val controller = controller
        if (!controller.isHidden) {
            val fragment = fragment
            if (!UtilsCommon.isFragmentInactive(fragment)) {
                val context = controller.mainText.context
                // Each text and image URL is force-unwrapped, so one null field throws
                // NullPointerException and leaves the later views unfilled; texts are localized
                // with the main text view's context.
                controller.mainText.text = tutorial.text!!.getLocalized(context)
                controller.leftText.text = tutorial.textLeft!!.getLocalized(context)
                controller.rightText.text = tutorial.textRight!!.getLocalized(context)
                controller.loadImage(controller.leftImage, tutorial.imageLeftUrl!!)
                controller.loadImage(controller.rightImage, tutorial.imageRightUrl!!)
            }
        }
    }
}
