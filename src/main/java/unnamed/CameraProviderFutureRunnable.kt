/*
 * Stores the resolved camera provider on the fragment, picks a default lens, decides whether
 * switching cameras is allowed, and then binds the camera.
 */
package unnamed

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.velvador.camera.CameraFragment

class CameraProviderFutureRunnable(private val cameraFragment: CameraFragment, private val cameraProviderFuture: ListenableFuture<*>) : Runnable {
    override fun run() {
        // get() blocks until the future finishes and rethrows its failure wrapped in an
        // ExecutionException.
        cameraFragment.cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider?
        var linkPreviewView = false
        val isFrontCameraReady: Boolean = cameraFragment.cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
        if (cameraFragment.lensFacing == null && isFrontCameraReady) {
            cameraFragment.lensFacing = 0
        }
        // Switching needs both lenses: a back-only device leaves canSwitchCamera false and
        // lensFacing unchanged.
        if (isFrontCameraReady && cameraFragment.cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true) {
            linkPreviewView = true
        }
        cameraFragment.canSwitchCamera = linkPreviewView
        cameraFragment.bindCamera()
    }
}
