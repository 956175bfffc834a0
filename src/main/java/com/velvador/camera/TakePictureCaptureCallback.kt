package com.velvador.camera

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

/**
 * Result of a shutter press: the photo written to [photoFile] goes to the camera's host, with the
 * lens facing read when the shutter was pressed.
 */
class TakePictureCaptureCallback(
    private val fragment: CameraFragment,
    private val photoFile: File,
    private val isFrontCamera: Boolean
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        fragment.onPictureSaved(photoFile, isFrontCamera)
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e(CameraFragment.TAG, "takePicture", exception)
        fragment.onPictureFailed()
    }
}
