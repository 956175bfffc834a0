/*
 * Shows or hides the fragment's preview placeholder as the camera preview stream state changes.
 * Once streaming starts, the placeholder is hidden; any other state, including null, restarts a
 * fade of the placeholder.
 */
package unnamed

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.lifecycle.Observer
import com.velvador.camera.CameraFragment

class CameraPreviewStateObserver(private val cameraFragment: CameraFragment) :
    Observer<PreviewView.StreamState?> {
    override fun onChanged(state: PreviewView.StreamState?) {
        if (state === PreviewView.StreamState.STREAMING) {
            cameraFragment.previewPlaceholder?.visibility = View.GONE
            return
        }
        val animator: ObjectAnimator? = cameraFragment.placeholderAnimator
        if (animator != null) {
            animator.cancel()
        }
        // The image alpha (0–255 scale) and the view alpha (0–1 scale) are both reset to fully
        // opaque before the placeholder is shown again.
        val linkPreviewView: ImageView? = cameraFragment.previewPlaceholder
        if (linkPreviewView != null) {
            linkPreviewView.imageAlpha = 255
        }
        val imageView: ImageView? = cameraFragment.previewPlaceholder
        if (imageView != null) {
            imageView.alpha = 1f
        }
        val imageView1: ImageView? = cameraFragment.previewPlaceholder
        if (imageView1 != null) {
            imageView1.visibility = View.VISIBLE
        }
        val imageView2: ImageView? = cameraFragment.previewPlaceholder
        if (imageView2 != null) {
            val viewPropertyAnimator: ViewPropertyAnimator? =
                imageView2.animate()
            // The view then fades from 1 to 0.5 alpha over 500 ms, leaving the placeholder half
            // transparent while the preview is not streaming.
            if (viewPropertyAnimator != null) {
                viewPropertyAnimator.alpha(0.5f)
                viewPropertyAnimator.setDuration(500)
                viewPropertyAnimator.start()
            }
        }
    }
}
