/*
 * Hosts a camera preview as a child CameraFragment and acts as its CameraCallback, handling
 * permission requests, capture start and captured photos. A captured uri is logged to analytics,
 * stored with its camera facing in Icepick-saved fields, and passed to AsyncPhotoChooseProcessor
 * while a progress bar is posted visible. onViewCreated must run with arguments before the
 * view-bound fields progressBar, closeButton and overlayView are usable; it also attaches or
 * re-binds the camera child and reprocesses a uri left pending across recreation. Both permission
 * request paths report to the one shared permissionCallback.
 */
package com.velvador.photostudio.fragments

import android.animation.Animator
import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import com.velvador.camera.CameraCallback
import com.velvador.camera.CameraFragment
import com.velvador.photostudio.activities.NewPhotoChooserActivity
import com.velvador.photostudio.controls.OnSwipeTouchListener
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.SimpleAnimatorListener
import com.velvador.stickers.utils.UtilsCommon
import icepick.State
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import unnamed.CameraPreviewCloseClickListener
import unnamed.HideProgressRunnable
import unnamed.CameraPermissionResultCallback
import unnamed.PhotoChooserProcessCallback
import unnamed.ShowProgressRunnable

open class PhotoChooserCameraPreviewFragment : ToolbarFragment(), CameraCallback {
    private var progressBar: ContentLoadingProgressBar? = null
    private var closeButton: View? = null
    /**
     * Set in onViewCreated to width over the free height, clamped to 0.5..1; stays 0 until then.
     */
    var expandedRatio = 0f
    private var facingFront: Boolean? = null
    private var faceDetected: Boolean? = null
    var overlayVisible: Boolean? = null
    var expanded: Boolean? = null
    /**
     * Assigned in onViewCreated; reading it earlier, or after that method returned early for
     * missing arguments, throws.
     */
    lateinit var overlayView: View

    @JvmField
    @State
    var mTemplate: TemplateModel? = null

    @JvmField
    @State
    var mPendingSelectedUri: Uri? = null

    @JvmField
    @State
    var mIsLastFacingFront = false

    var client: PhotoChooserPagerFragment.PhotoChooserClient? = null

    /**
     * Created together with the fragment; requests made through it report to permissionCallback.
     */
    private val permissionHelper: PermissionHelper = PermissionHelper(this)

    @TargetApi(Build.VERSION_CODES.M)
    override fun hasPermission(showRationale: Boolean, permission: String, tag: String): Boolean {
        // The permission, tag and rationale flag pass through unchanged; the Boolean returned is
        // whatever the helper reports.
        return permissionHelper.requestPermission(
            permission,
            tag,
            showRationale,
            permissionCallback
        )
    }

    override fun onCancel2() {
    }

    private fun updatePermissionVisibility() {
        val context: Context = requireContext()
        // The whole root view is hidden while camera permission is missing and shown once granted;
        // before onCreateView or after the view is destroyed, view is null and nothing changes.
        val cameraPermissionGranted: Boolean = PermissionHelper.hasCameraPermission(context)
        if (view != null) {
            view!!.setVisibility(if (cameraPermissionGranted) View.VISIBLE else View.GONE)
        }
    }

    fun getCameraFragment(): CameraFragment? {
        // Returns null both when no child has the tag and when the tagged child is of another
        // type.
        val fragment: Fragment? = getChildFragmentManager().findFragmentByTag(CameraFragment.TAG)
        return if (fragment is CameraFragment) fragment else null
    }

    /**
     * Read from Settings on every call; nothing is cached here.
     */
    override fun getOutputUri(): Uri? = Settings.getNeuroPortraitCameraOverlay(requireContext())

    open fun setProgressVisible(value: Boolean) {
        // Also a no-op until onViewCreated has set progressBar.
        if (UtilsCommon.isDead(this)) {
            return
        }
        if (progressBar != null) {
            if (value) {
                // Posting queues the change on the bar's UI thread, so show and hide requests take
                // effect there in the order they were made.
                progressBar!!.post(ShowProgressRunnable(progressBar!!))
            } else {
                progressBar!!.post(HideProgressRunnable(progressBar!!))
            }
        }
    }

    open fun setPendingUri(uri: Uri?) {
        mPendingSelectedUri = uri
    }

    override fun onCaptureStarted() {
        if (UtilsCommon.isDead(this)) {
            return
        }
        // The guide is only shown when hosted by NewPhotoChooserActivity; any other host skips it.
        if (getActivity() is NewPhotoChooserActivity) {
            (getActivity() as NewPhotoChooserActivity).showGuideIfNeeded()
        }
    }

    open fun logNoFaceEvent(context: Context?) {
        val reason: String = "no_face"
        val paidMode: String? = null
        val templateName: String? = null
        val processingStage: AnalyticsEvent.ProcessingStage = AnalyticsEvent.ProcessingStage.Check
        val photoMd5: String? = null
        val duration: String? = null
        val source: String = "start"
        // Logs a processing failure with reason no_face, stage Check and source start; paid mode,
        // template, photo hash and duration are null.
        AnalyticsEvent.logStickersTabProcessFailed(
            context,
            reason,
            paidMode,
            templateName,
            processingStage,
            photoMd5,
            duration,
            source
        )
    }

    override fun requestPermissions(showRationale: Boolean, vararg permissions: String): Boolean {
        // The vararg is spread into a new array; results arrive at the same permissionCallback as
        // single-permission requests.
        return permissionHelper.requestPermissions(
            arrayOf(*permissions), showRationale,
            permissionCallback
        )
    }

    /**
     * Built at construction, before any request can be issued through hasPermission or
     * requestPermissions.
     */
    private val permissionCallback: ActivityResultCallback<Map<String, Boolean>> =
        CameraPermissionResultCallback(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photo_chooser_camera_preview, container, false)
    }

    override fun onPause() {
        // Progress is hidden on every pause; only a new capture shows it again.
        setProgressVisible(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on each resume, so a permission granted while paused makes the preview visible
        // again.
        updatePermissionVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args: Bundle? = getArguments()

        // Without arguments the method ends here and leaves every view-bound field unset.
        if (args == null) {
            return
        }
        if (UtilsCommon.isDead(this)) {
            return
        }
        mTemplate = args.getParcelable(TemplateModel.EXTRA)
        val previewSize: Int = args.getInt("previewSideSize")
        val metrics: DisplayMetrics = getResources().getDisplayMetrics()
        val width: Int = metrics.widthPixels
        val height: Int = metrics.heightPixels
        val side: Int = height - previewSize
        // previewSize defaults to 0 when the key is absent. Example: width 1080, height 2340,
        // previewSize 1080 gives side 1260 and ratio 0.857; previewSize 0 gives 1080/2340 = 0.46,
        // raised to 0.5; a side of 0 gives infinity, capped at 1.
        expandedRatio = min(1.0f, max(0.5f, width.toFloat() / side))

        val context: Context = requireContext()
        progressBar = view.findViewById<View>(R.id.overlayProgress) as ContentLoadingProgressBar?
        var layoutParams: ViewGroup.MarginLayoutParams =
            progressBar!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        // On a 1080x2340 screen the margin is 1260; when width exceeds height it is clamped to 0.
        layoutParams.bottomMargin = max(0, height - width)
        progressBar!!.setLayoutParams(layoutParams)

        closeButton = view.findViewById(android.R.id.closeButton)
        closeButton!!.setOnClickListener(CameraPreviewCloseClickListener(this))
        overlayView = view.findViewById(R.id.grid_overlay)

        val tag: String = CameraFragment.TAG
        var fragment: Fragment? = getChildFragmentManager().findFragmentByTag(tag)
        val cameraFragment: CameraFragment
        // On first creation a new CameraFragment is put into preview_frame; after recreation the
        // child manager already holds the restored instance, so only the callback, which is not
        // saved, is set again.
        if (fragment !is CameraFragment) {
            cameraFragment = CameraFragment()
            cameraFragment.callback = this
            cameraFragment.arguments = Bundle()

            val transaction = getChildFragmentManager().beginTransaction()
            transaction.replace(R.id.preview_frame, cameraFragment, tag)
            // commit() is asynchronous, so the new child's views may not exist yet when the lines
            // below run.
            transaction.commit()
        } else {
            cameraFragment = fragment
            cameraFragment.callback = this
        }
        val swipeListener: OnSwipeTouchListener = object : OnSwipeTouchListener(context) {
        }
        cameraFragment.swipeListener = swipeListener
        // The touch listener is attached here only if imageSwitcher is already non-null; otherwise
        // only the swipeListener field carries it.
        if (cameraFragment.imageSwitcher != null) {
            cameraFragment.imageSwitcher!!.setOnTouchListener(swipeListener)
        }

        // A uri saved before recreation is processed again with the facing recorded at its
        // capture.
        if (!UtilsCommon.isEmpty(mPendingSelectedUri)) {
            onPhotoCaptured(mPendingSelectedUri, mIsLastFacingFront)
        }
    }

    /**
     * Holds the fragment strongly; on a live fragment it rechecks permission visibility, refreshes
     * the camera child if present, then collapses the chooser's app bar.
     */
    class RefreshRunnable(fragment: PhotoChooserCameraPreviewFragment) : Runnable {
        private val fragment: PhotoChooserCameraPreviewFragment

        init {
            this.fragment = fragment
        }

        override fun run() {
            if (UtilsCommon.isDead(fragment)) {
                return
            }
            fragment.updatePermissionVisibility()
            val cameraFragment: CameraFragment? = fragment.getCameraFragment()
            if (cameraFragment != null) {
                cameraFragment.refresh()
            }
            closeChooser(fragment)
        }
    }

    override fun onPhotoCaptured(selectedImage: Uri?, isCameraFrontFacing: Boolean) {
        if (UtilsCommon.isDead(this)) {
            return
        }
        setProgressVisible(true)

        // The pattern has milliseconds and a fixed US locale, so the digits and format do not
        // depend on the device locale.
        val sdf2: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val dateStr2: String = sdf2.format(Date())
        // The event carries the facing used for this capture.
        val isFrontFacing: Boolean = isCameraFrontFacing
        AnalyticsEvent.logStickersPhotoSelected(
            this.requireContext(),
            false,
            dateStr2,
            isFrontFacing,
            false,
            Utils.uriToMd5(this.requireContext(), selectedImage)
        )
        // Facing and uri are stored before processing starts, so state saved while it runs keeps
        // them for the replay in onViewCreated.
        mIsLastFacingFront = isCameraFrontFacing
        setPendingUri(selectedImage)
        val photoChooseCallback = PhotoChooserProcessCallback(this, selectedImage)
        AsyncPhotoChooseProcessor.processPhotoForFragment(
            this,
            selectedImage!!,
            true,
            photoChooseCallback
        )
    }

    override fun onCameraClosed() {
    }

    class CloseButtonHideListener(fragment: PhotoChooserCameraPreviewFragment) :
        SimpleAnimatorListener() {
        private val fragment: PhotoChooserCameraPreviewFragment

        init {
            this.fragment = fragment
        }

        override fun onAnimationEnd(animation: Animator?) {
            if (UtilsCommon.isDead(fragment)) {
                return
            }
            // Needs closeButton from onViewCreated; the button is hidden only when the animation
            // ends on a live fragment.
            fragment.closeButton!!.setVisibility(View.GONE)
        }
    }

    companion object {
        val TAG: String? =
            UtilsCommon.getTag(PhotoChooserCameraPreviewFragment::class.java.getSimpleName())
        /**
         * Collapses the app bar only for a live fragment hosted by NewPhotoChooserActivity; other
         * hosts are left unchanged.
         */
        private fun closeChooser(fragment: PhotoChooserCameraPreviewFragment) {
            if (!UtilsCommon.isDead(fragment) && fragment.getActivity() is NewPhotoChooserActivity) {
                (fragment.getActivity() as NewPhotoChooserActivity).collapseAppBar()
            }
        }
    }
}
