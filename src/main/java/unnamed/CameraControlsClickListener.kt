/*
 * Dispatches clicks on the camera screen's controls by which view was clicked: the shutter, flash,
 * lens-switch or camera-permission button. Nothing happens once the fragment is dead or has no
 * camera callback, and otherwise onCancel2 is always sent first. The shutter disables the
 * controls, creates a photo file, fades the last preview frame in over the preview and starts an
 * asynchronous capture. The flash button cycles, saves and applies the flash mode. The lens button
 * animates its icon, flips lensFacing and rebinds the camera.
 */
package unnamed

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.RotateDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import com.velvador.camera.CameraFragment
import com.velvador.camera.TakePictureAnimationListener
import com.velvador.camera.TakePictureCaptureCallback
import com.velvador.photostudio.utils.MediaStoreHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture

class CameraControlsClickListener(val cameraFragment: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!UtilsCommon.isFragmentDead(cameraFragment)) {
            // With no callback set, the click is dropped. onCancel2 is sent before dispatch, even
            // when the view matches none of the branches.
            val callback = cameraFragment.cameraCallback ?: return
            callback.onCancel2()
            if (view == cameraFragment.shutterButton) {
                // Controls stay disabled until the capture completes; the early returns below
                // enable them again.
                cameraFragment.setControlsEnabled(false)

                // Without an ImageCapture there is nothing to shoot, so the controls are turned
                // back on before returning.
                val imageCapture = cameraFragment.imageCapture ?: run {
                    cameraFragment.setControlsEnabled(true)
                    return
                }

                // If the photo file cannot be created, the controls are re-enabled and an error
                // toast is shown instead of capturing.
                val photoFile = try {
                    val context = cameraFragment.requireContext()
                    MediaStoreHelper.createPhotoFile(context)
                } catch (error: Throwable) {
                    cameraFragment.setControlsEnabled(true)
                    val context = cameraFragment.context!!
                    Utils.showToast(context, R.string.error_local_file_not_created, ToastType.ERROR)
                    return
                }

                // The lens is read at click time and handed to TakePictureCaptureCallback with the
                // file.
                val isFrontCamera = cameraFragment.lensFacing == CameraSelector.LENS_FACING_FRONT

                val captureOutputFileOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
                    .build()

                // show fade-in animation of the last preview frame
                cameraFragment.previewOverlay?.apply apply2@ {
                    setImageBitmap(cameraFragment.previewView?.bitmap)
                    setImageAlpha(0)
                    alpha = 1f
                    visibility = View.VISIBLE

                    // ObjectAnimator calls setImageAlpha by property name, ramping from 0 to 255
                    // over ANIMATION_DURATION_MS. The animator is stored on the fragment as
                    // fadeAnimator.
                    ObjectAnimator.ofInt(this, "imageAlpha", 0, 255).apply {
                        duration = CameraFragment.ANIMATION_DURATION_MS
                        interpolator = DecelerateInterpolator()
                        addListener(TakePictureAnimationListener(cameraFragment, this@apply2))
                        start()
                    }.also {
                        cameraFragment.fadeAnimator = it
                    }
                }

                // The capture result is delivered on the main thread through the main executor.
                imageCapture.takePicture(
                    captureOutputFileOptions,
                    ContextCompat.getMainExecutor(cameraFragment.requireContext()),
                    TakePictureCaptureCallback(cameraFragment, photoFile, isFrontCamera)
                )
            } else if (view == cameraFragment.flashButton) {
                // Cycles OFF to ON, ON to AUTO and AUTO to OFF. Any other mode is left unchanged.
                cameraFragment.flashMode = when (cameraFragment.flashMode) {
                    ImageCapture.FLASH_MODE_AUTO -> {
                        ImageCapture.FLASH_MODE_OFF
                    }
                    ImageCapture.FLASH_MODE_ON -> {
                        ImageCapture.FLASH_MODE_AUTO
                    }
                    ImageCapture.FLASH_MODE_OFF -> {
                        ImageCapture.FLASH_MODE_ON
                    }
                    else -> {
                        cameraFragment.flashMode
                    }
                }

                // Stored codes are AUTO 3, ON 2, and 0 for OFF or anything else. For example, a
                // click while OFF moves to ON and saves 2. apply() writes asynchronously.
                cameraFragment.requireContext().getSharedPreferences(CameraFragment.PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit().putInt("flash_mode", when (cameraFragment.flashMode) {
                        ImageCapture.FLASH_MODE_AUTO -> {
                            3
                        }
                        ImageCapture.FLASH_MODE_ON -> {
                            2
                        }
                        ImageCapture.FLASH_MODE_OFF -> {
                            0
                        }
                        else -> {
                            0
                        }
                    }).apply()

                // The new mode only reaches a live ImageCapture if one exists. Controls are
                // re-enabled at once because this branch waits on nothing.
                cameraFragment.imageCapture?.setFlashMode(cameraFragment.flashMode)
                cameraFragment.setControlsEnabled(true)
            } else if (view == cameraFragment.switchLensButton) {
                cameraFragment.overlay?.visibility = View.VISIBLE

                cameraFragment.switchLensButton?.drawable?.let { drawable ->
                    if (drawable is RotateDrawable) {
                        // The start level comes from the lens before the toggle below, so this
                        // step must run first. Front goes from 0 to 5000 and back goes from 5000
                        // to 10000, over 700 ms.
                        val level = if (cameraFragment.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                            0
                        } else {
                            5000
                        }
                        ObjectAnimator.ofInt(drawable, "level", level, level + 5000)
                            .apply {
                                duration = 700
                                interpolator = AccelerateDecelerateInterpolator()
                            }.start()
                    }
                }

                // Nothing in this branch turns the controls back on.
                cameraFragment.setControlsEnabled(false)
                cameraFragment.lensFacing = if (cameraFragment.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }

                // The current preview frame is put into the overlay before bindCamera rebinds to
                // the new lens.
                cameraFragment.previewOverlay?.setImageBitmap(cameraFragment.previewView?.bitmap)
                cameraFragment.bindCamera()
            } else if (view.id == R.id.permission_camera_button) {
                cameraFragment.cameraCallback!!.requestPermissions(true, Manifest.permission.CAMERA)
            }
        }
    }
}
