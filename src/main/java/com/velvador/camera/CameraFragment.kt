package com.velvador.camera

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.velvador.photostudio.controls.OnSwipeTouchListener
import com.velvador.photostudio.controls.ProportionalFrameLayout
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import unnamed.CameraCancelClickListener
import unnamed.CameraCloseClickListener
import unnamed.CameraControlsClickListener
import unnamed.CameraPreviewStateObserver
import unnamed.CameraProviderFutureRunnable
import unnamed.CameraStartRunnable
import unnamed.CameraTutorialBindRunnable
import unnamed.CameraTutorialHideRunnable
import java.io.File

/**
 * Camera screen: a CameraX preview with shutter, flash and lens controls. The host passes itself
 * as [callback] and receives the captured photo through CameraCallback.onPhotoCaptured.
 * Where no camera opens, the preview stays on its placeholder and the controls stay disabled.
 */
open class CameraFragment : Fragment() {

    var callback: CameraCallback? = null

    /** The host callback; the same object as [callback]. */
    val cameraCallback: CameraCallback?
        get() = callback

    var swipeListener: OnSwipeTouchListener? = null
    var imageSwitcher: ImageSwitcher? = null
    var modeSwitcher: ViewAnimator? = null
    var previewFrame: ProportionalFrameLayout? = null
    var previewView: PreviewView? = null
    var previewPlaceholder: ImageView? = null
    var previewOverlay: ImageView? = null
    var overlay: View? = null
    var permissionView: View? = null
    var shutterButton: View? = null
    var flashButton: ImageView? = null
    var switchLensButton: ImageView? = null

    /** The shutter, as hardware camera keys press it. */
    val captureButton: View?
        get() = shutterButton

    var placeholderAnimator: ObjectAnimator? = null
    var fadeAnimator: ObjectAnimator? = null

    var cameraProvider: ProcessCameraProvider? = null
    var imageCapture: ImageCapture? = null
    var lensFacing: Int? = null
    var canSwitchCamera = false
    var flashMode = ImageCapture.FLASH_MODE_OFF

    private var providerRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LENS_FACING)) {
            lensFacing = savedInstanceState.getInt(KEY_LENS_FACING)
        }
        // Stored values: 3 auto, 2 on, 0 off (see CameraControlsClickListener).
        flashMode = when (requireContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getInt("flash_mode", 0)) {
            3 -> ImageCapture.FLASH_MODE_AUTO
            2 -> ImageCapture.FLASH_MODE_ON
            else -> ImageCapture.FLASH_MODE_OFF
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.camera_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewFrame = view.findViewById(R.id.camera_preview_frame)
        previewView = view.findViewById(R.id.camera_preview)
        previewPlaceholder = view.findViewById(R.id.camera_preview_placeholder)
        previewOverlay = view.findViewById(R.id.camera_preview_overlay)
        overlay = view.findViewById(R.id.camera_switch_overlay)
        imageSwitcher = view.findViewById(R.id.camera_image_switcher)
        modeSwitcher = view.findViewById(R.id.camera_mode_switcher)
        permissionView = view.findViewById(R.id.camera_permission_layout)
        shutterButton = view.findViewById(R.id.camera_shutter)
        flashButton = view.findViewById(R.id.camera_flash)
        switchLensButton = view.findViewById(R.id.camera_switch_lens)

        val controlsListener = CameraControlsClickListener(this)
        shutterButton?.setOnClickListener(controlsListener)
        flashButton?.setOnClickListener(controlsListener)
        switchLensButton?.setOnClickListener(controlsListener)
        view.findViewById<View>(R.id.permission_camera_button)?.setOnClickListener(controlsListener)
        view.findViewById<View>(R.id.camera_gallery)?.setOnClickListener(CameraCancelClickListener(this))
        view.findViewById<View>(R.id.camera_close)?.let {
            // Inside another screen (a parent fragment) that screen owns the close button.
            it.visibility = if (parentFragment == null) View.VISIBLE else View.GONE
            it.setOnClickListener(CameraCloseClickListener(this, activity))
        }

        // The host may set the swipe listener before this view exists.
        imageSwitcher?.setOnTouchListener(swipeListener)
        val overlayUri: Uri? = callback?.outputUri
        val overlayImage = imageSwitcher?.currentView as? ImageView
        if (overlayUri != null && overlayImage != null) {
            Glide.with(this).load(overlayUri).into(overlayImage)
        }

        previewView?.previewStreamState?.observe(viewLifecycleOwner, CameraPreviewStateObserver(this))
        setControlsEnabled(false)
        if (overlayUri != null) {
            showTutorial(view)
        }
        view.post(CameraStartRunnable(this))
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the permission dialog or the settings screen.
        if (permissionView?.visibility == View.VISIBLE) {
            startCamera(false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lensFacing?.let { outState.putInt(KEY_LENS_FACING, it) }
    }

    override fun onDestroyView() {
        fadeAnimator?.cancel()
        fadeAnimator = null
        placeholderAnimator?.cancel()
        placeholderAnimator = null
        cameraProvider?.unbindAll()
        imageCapture = null
        callback?.onCameraClosed()
        super.onDestroyView()
    }

    /** Checks the permission again and starts or rebinds the camera. */
    fun refresh() {
        if (!UtilsCommon.isFragmentInactive(this)) {
            startCamera(false)
        }
    }

    /**
     * Starts the camera once the permission is held; with [requestPermission] a missing permission
     * is asked for through the host.
     */
    fun startCamera(requestPermission: Boolean) {
        val context = context ?: return
        if (!PermissionHelper.hasCameraPermission(context)) {
            permissionView?.visibility = View.VISIBLE
            setControlsEnabled(false)
            if (requestPermission) {
                callback?.requestPermissions(false, Manifest.permission.CAMERA)
            }
            return
        }
        permissionView?.visibility = View.GONE
        if (cameraProvider != null) {
            bindCamera()
            return
        }
        if (providerRequested) return
        providerRequested = true

        previewPlaceholder?.let { placeholder ->
            placeholderAnimator = ObjectAnimator.ofInt(placeholder, "imageAlpha", 0, 255).apply {
                duration = ANIMATION_DURATION_MS
                start()
            }
        }
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(CameraProviderFutureRunnable(this, future), ContextCompat.getMainExecutor(context))
    }

    /** Binds preview and capture to the selected lens; without a usable camera nothing is bound. */
    fun bindCamera() {
        if (UtilsCommon.isFragmentInactive(this)) return
        val provider = cameraProvider ?: return
        val previewView = previewView ?: return
        val facing = lensFacing ?: CameraSelector.LENS_FACING_BACK
        val selector = CameraSelector.Builder().requireLensFacing(facing).build()

        imageCapture = null
        provider.unbindAll()
        val capture: ImageCapture
        try {
            if (!provider.hasCamera(selector)) return
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            capture = ImageCapture.Builder().setFlashMode(flashMode).build()
            provider.bindToLifecycle(viewLifecycleOwner, selector, preview, capture)
        } catch (e: Exception) {
            Log.e(TAG, "bindCamera", e)
            return
        }
        imageCapture = capture
        flashButton?.visibility = View.VISIBLE
        switchLensButton?.visibility = if (canSwitchCamera) View.VISIBLE else View.GONE
        overlay?.visibility = View.GONE
        hidePreviewOverlay()
        setControlsEnabled(true)
    }

    fun setControlsEnabled(enabled: Boolean) {
        shutterButton?.isEnabled = enabled
        flashButton?.isEnabled = enabled
        // The flash icon is a level-list: 0 auto, 1 on, 2 off (ImageCapture.FLASH_MODE_*).
        flashButton?.setImageLevel(flashMode)
        switchLensButton?.isEnabled = enabled && canSwitchCamera
    }

    /** The photo file is written: the host gets it. */
    fun onPictureSaved(photoFile: File, isFrontCamera: Boolean) {
        if (UtilsCommon.isFragmentInactive(this)) return
        hidePreviewOverlay()
        setControlsEnabled(true)
        callback?.onPhotoCaptured(Uri.fromFile(photoFile), isFrontCamera)
    }

    fun onPictureFailed() {
        if (UtilsCommon.isFragmentInactive(this)) return
        hidePreviewOverlay()
        setControlsEnabled(true)
        Utils.showToast(requireContext(), R.string.error_can_not_process_now, ToastType.ERROR)
    }

    private fun hidePreviewOverlay() {
        fadeAnimator?.cancel()
        fadeAnimator = null
        val view = previewOverlay ?: return
        if (view.visibility != View.VISIBLE) return
        view.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).withEndAction {
            view.visibility = View.GONE
            view.setImageBitmap(null)
        }.start()
    }

    /** Shows the configured tutorial items one after another, then hides the tutorial. */
    private fun showTutorial(view: View) {
        val tutorials = Settings.getNeuroCameraTutorial(requireContext()) ?: return
        val root = view.findViewById<View>(R.id.camera_tutorial) ?: return
        val controller = CameraTutorialController(root)
        controller.overlay.visibility = View.VISIBLE
        controller.mainText.visibility = View.VISIBLE
        controller.overlay.setOnClickListener { controller.hide() }
        var delayMs = 0L
        for (tutorial in tutorials) {
            if (tutorial == null) continue
            view.postDelayed(CameraTutorialBindRunnable(controller, this, tutorial), delayMs)
            delayMs += (tutorial.durationSec * 1000).toLong()
        }
        view.postDelayed(CameraTutorialHideRunnable(controller, this), delayMs)
    }

    class CameraTutorialController(root: View) {
        val mainText: TextView = root.findViewById(R.id.camera_tutorial_text)
        val leftText: TextView = root.findViewById(R.id.camera_tutorial_left_text)
        val rightText: TextView = root.findViewById(R.id.camera_tutorial_right_text)
        val leftImage: ImageView = root.findViewById(R.id.camera_tutorial_left_image)
        val rightImage: ImageView = root.findViewById(R.id.camera_tutorial_right_image)
        val overlay: View = root.findViewById(R.id.camera_tutorial_overlay)
        var isHidden = false

        fun loadImage(imageView: ImageView, url: String) {
            Glide.with(imageView).load(url).into(imageView)
        }

        fun hide() {
            isHidden = true
            mainText.visibility = View.GONE
            overlay.visibility = View.GONE
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(CameraFragment::class.java.simpleName)

        const val PREFERENCES_NAME = "camera"
        const val ANIMATION_DURATION_MS = 250L

        private const val KEY_LENS_FACING = "lens_facing"
    }
}
