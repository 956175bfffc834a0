/*
 * Base screen for taking or picking a photo: when the device has a camera it hosts a
 * `CameraFragment`, and otherwise it opens the chooser fragment directly. A captured or picked
 * photo is reported to the subclass through `onPhotoSelected`, remembered in Icepick-saved pending
 * fields, and then checked asynchronously. If the activity is recreated, `onCreate` reads the
 * pending fields and replays the same path. A `sessionId` kept across recreation is passed to the
 * chooser and filters sticky `UploaderError` events. Chosen crops go back to the caller as an
 * array extra through `setResult`.
 */
package com.velvador.camera.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultCallback
import androidx.core.util.Pair
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.camera.CameraCallback
import com.velvador.camera.CameraFragment
import com.velvador.camera.fragment.CameraPhotoChooserFragment
import com.velvador.kbd.activities.KbdResultActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.UploaderError
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.StubModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import icepick.State
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.CameraPhotoChooseCallback
import unnamed.HideProgressRunnable
import unnamed.NoFaceFailureCallback
import unnamed.NoFaceSuccessCallback
import unnamed.PermissionResultCallback
import unnamed.ShowProgressRunnable
import kotlin.math.max

abstract class CameraPhotoChooserActivity :
    ToolbarActivity(), PhotoChooserPagerFragment.PhotoChooserListener, CameraCallback {

    /**
     * Overlay spinner, looked up in `onCreate` and null before then; `showProgress` does nothing
     * while it is null.
     */
    var progressBar2: ContentLoadingProgressBar? = null

    /**
     * The last photo picked or captured. It is saved with the instance state so `onCreate` can
     * replay the selection after recreation.
     */
    @State
    @JvmField
    var mPendingSelectedUri: Uri? = null

    /**
     * `"camera"` sends the replay through `onPhotoCaptured`; any other value goes through
     * `onPhotosSelected` with that source.
     */
    @State
    @JvmField
    var mPendingSelectedSource: String? = null

    @State
    @JvmField
    var mIsLastFacingFront = false

    /**
     * Stays -1.0 until `onCreate` sets it. Events whose `sessionId` differs are ignored.
     */
    @JvmField
    var sessionId = -1.0

    val permissionHelper = PermissionHelper(this)

    override val contentContainerLayoutRes: Int
        get() = R.layout.camera_activity_photo_chooser

    /**
     * Steps run in this order: show progress, clear any chooser selection, and notify the
     * subclass. The pending fields are stored before processing starts, so a recreation during
     * processing repeats the capture path.
     */
    override fun onPhotoCaptured(fromFilename: Uri, isFrontCamera: Boolean) {
        if (UtilsCommon.isDestroyed(this)) return

        showProgress(true)
        onCancel2()
        onPhotoSelected(fromFilename, "camera")

        mIsLastFacingFront = isFrontCamera
        mPendingSelectedUri = fromFilename
        mPendingSelectedSource = "camera"

        val callBack = CameraPhotoChooseCallback(this, fromFilename)
        AsyncPhotoChooseProcessor.processPhoto(
            this, lifecycleScope, fromFilename, true, callBack
        )
    }

    /**
     * Opens the chooser with animation and on the back stack, so Back removes it.
     */
    override fun onCaptureStarted() {
        addChooserFragment(true)
    }

    /**
     * Returns quietly when no chooser fragment is added. The pager fragment is looked up inside
     * the chooser's child fragment manager.
     */
    override fun onCancel2() {
        val f = supportFragmentManager.findFragmentByTag(CameraPhotoChooserFragment.TAG) ?: return
        val inner = (f as CameraPhotoChooserFragment).childFragmentManager
            .findFragmentByTag(PhotoChooserPagerFragment.TAG)
        (inner as? PhotoChooserPagerFragment)?.clearSelection(null)
    }

    override fun onCameraClosed() {
    }

    override fun onPause() {
        showProgress(false)
        super.onPause()
    }

    override fun getOutputUri(): Uri? = null

    override fun getParentIntent(): Intent? = null

    /**
     * Both permission methods share this one callback.
     */
    val permissionCallback: ActivityResultCallback<Map<String, Boolean>> = PermissionResultCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = this.intent
        // Priority is the saved value, then the intent extra, then a fresh random id. This keeps
        // one id for the life of the screen across recreation.
        sessionId = if (savedInstanceState != null)
            savedInstanceState.getDouble("session_id")
        else
            intent?.getDoubleExtra("session_id", BaseEvent.nextRandom()) ?: BaseEvent.nextRandom()

        progressBar2 = findViewById(R.id.overlayProgress)

        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels

        val progressBarParams = progressBar2!!.layoutParams as ViewGroup.MarginLayoutParams
        // Bottom margin is height minus width, floored at 0. For example, 1080×2340 gives 1260,
        // while landscape 2340×1080 gives 0.
        progressBarParams.bottomMargin = max(0, displayHeight - displayWidth)
        progressBar2!!.layoutParams = progressBarParams

        val hasAnyCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        if (hasAnyCamera) {
            val fm = supportFragmentManager
            val tag = CameraFragment.TAG
            val f = fm.findFragmentByTag(tag)
            // After recreation the fragment manager has already re-added the `CameraFragment`.
            // Only its callback is pointed at this new activity instance, which avoids stacking a
            // second fragment.
            if (f !is CameraFragment) {
                val cameraFragment = CameraFragment().apply {
                    callback = this@CameraPhotoChooserActivity
                    arguments = Bundle()
                }
                fm.beginTransaction()
                    .replace(R.id.content_frame, cameraFragment, tag)
                    .commit()
            } else {
                f.callback = this
            }
        } else {
            // With no camera, the chooser opens without animation and is not added to the back
            // stack.
            addChooserFragment(false)
        }

        // Replays a selection that was pending when state was saved. A non-camera source is
        // wrapped as a single crop with only its source URI.
        if (!UtilsCommon.isEmptyUri(mPendingSelectedUri)) {
            val source = mPendingSelectedSource
            if ("camera" == source) {
                onPhotoCaptured(mPendingSelectedUri!!, mIsLastFacingFront)
            } else {
                val crList = listOf(
                    CropNRotateModel(
                        ImageUriPair(
                            mPendingSelectedUri, null, null, null
                        )
                    )
                )
                onPhotosSelected(crList, source, null, 0, null, null, null)
            }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Persists the id so the branch in `onCreate` restores the same session.
        savedInstanceState.putDouble("session_id", sessionId)
    }

    abstract fun onPhotoSelected(uri: Uri, tag: String?)

    override fun onPhotosSelected(
        crops: List<@JvmSuppressWildcards CropNRotateModel>,
        source: String?,
        view: ImageView?,
        pos: Int,
        mode: String?,
        subMode: String?,
        music: String?
    ) {
        // A destroyed activity or an empty list is ignored, and no progress is shown.
        if (UtilsCommon.isDestroyed(this) || UtilsCommon.isEmpty(crops)) return

        showProgress(true) // Show progress while checking face

        // Only the first crop's source URI is used for the subclass call, the pending state and
        // the face check.
        val uri = crops[0].uriPair.source.uri
        onPhotoSelected(uri, source)

        mPendingSelectedUri = uri
        mPendingSelectedSource = source

        val context = applicationContext
        // Runs the face check bound to this lifecycle under the name `"isNoFace"`. The outcome
        // goes to the success callback with the URI, or to the failure callback with the full crop
        // list and source.
        KtUtils.executeAsyncOnLifecycle(
            "isNoFace",
            this,
            NoFaceSuccessCallback(this, context, uri),
            NoFaceFailureCallback(this, crops, source, context)
        )
    }

    /**
     * Final and empty, so transition-based selections have no effect here.
     */
    final override fun onPhotosSelectedWithTransition(list: List<@JvmSuppressWildcards CropNRotateModel>, vararg arr: Pair<View, String>) {}

    /**
     * Without a network connection it only shows a toast. Any throwable from
     * `returnSelectedImages` is logged and not rethrown.
     */
    open fun handleSelectedImages(arrayList: List<CropNRotateModel>) {
        val context: Context = this
        if (UtilsCommon.isDestroyed(context)) return
        if (!UtilsCommon.isNetworkAvailable(context)) {
            Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE)
            return
        }
        try {
            returnSelectedImages(arrayList)
        } catch (th: Throwable) {
            Log.e(TAG3, "onImageSelected", th)
        }
    }

    /**
     * Posting to the view queue runs show and hide on the view's thread, in the order requested.
     */
    open fun showProgress(show: Boolean) {
        val context: Context = this
        if (UtilsCommon.isDestroyed(context)) return
        val loadingView = progressBar2
        if (loadingView != null) {
            if (show) {
                loadingView.post(ShowProgressRunnable(loadingView))
            } else {
                loadingView.post(HideProgressRunnable(loadingView))
            }
        }
    }

    /**
     * Calling this again is harmless, because an existing chooser found by tag stops it early.
     * `commitAllowingStateLoss` lets it run even after state has been saved.
     */
    fun addChooserFragment(animate: Boolean) {
        val context: Context = this
        if (UtilsCommon.isDestroyed(context)) return
        showProgress(false)

        val fm = supportFragmentManager
        val tag = CameraPhotoChooserFragment.TAG
        if (fm.findFragmentByTag(tag) != null) return

        val fragment: Fragment = CameraPhotoChooserFragment().apply {
            arguments = Bundle().apply {
                putParcelable(TemplateModel.EXTRA, DEFAULT_MODEL)
                // The chooser receives the same session id as this activity.
                putDouble("session_id", this@CameraPhotoChooserActivity.sessionId)
            }
        }
        val transaction = fm.beginTransaction()
        if (animate) {
            transaction
                .setCustomAnimations(
                    R.anim.stckr_edit_panel_pop_enter,
                    R.anim.stckr_edit_panel_exit_fast,
                    R.anim.stckr_edit_panel_enter,
                    R.anim.stckr_edit_panel_pop_exit
                )
                .addToBackStack(tag)
        }
        transaction
            .add(R.id.gallery_frame, fragment, tag)
            .commitAllowingStateLoss()
    }

    open fun returnSelectedImages(list: List<CropNRotateModel>) {
        val context: Context = this
        if (UtilsCommon.isDestroyed(context)) return
        // No result is delivered once state is saved or when no caller started this activity for a
        // result.
        if (isStateSaved() || callingActivity == null) return

        try {
            // Crops go out as an array under `CropNRotateModel.TAG`. `markLaunched` runs before
            // `finish`.
            val crops = list.toTypedArray()
            val intent = Intent()
            intent.putExtra(CropNRotateModel.TAG, crops)
            setResult(RESULT_OK, intent)
            markLaunched()
            finish()
        } catch (th: Throwable) {
            Log.e(TAG3, "onImageSelected", th)
        }
    }

    abstract fun onPhotoUriReady(context: Context, uri: Uri)

    /**
     * Because the subscription is sticky, an error posted before this subscriber registered is
     * still delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun handle(event: UploaderError) {
        if (event.sessionId != sessionId) return

        AppHelpers.showError(this, "UploadReceiver", event.error)

        // Removing the sticky event stops it from being delivered again after a later
        // registration.
        EventBus.getDefault().removeStickyEvent(UploaderError::class.java)
    }

    override fun hasPermission(force: Boolean, permission: String, explanation: String): Boolean {
        return permissionHelper.requestPermission(permission, explanation, force, permissionCallback)
    }

    override fun requestPermissions(force: Boolean, vararg permissions: String): Boolean {
        return permissionHelper.requestPermissions(arrayOf(*permissions), force, permissionCallback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Hardware keys act as the camera shutter
        if (event.action == KeyEvent.ACTION_DOWN &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_CAMERA ||
                    keyCode == KeyEvent.KEYCODE_HEADSETHOOK)) {

            // When a `CameraFragment` exists the key is consumed and true is returned, even if the
            // capture button is missing or disabled, so the default key handling never runs.
            val fragment = supportFragmentManager.findFragmentByTag(CameraFragment.TAG)
            if (fragment != null) {
                val camera = fragment as CameraFragment
                camera.captureButton?.let {
                    if (it.isEnabled) {
                        it.performClick()
                    }
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * Default template model placed into every chooser fragment's arguments.
         */
        @JvmField
        val DEFAULT_MODEL: StubModel = KbdResultActivity.defaultModel

        @JvmField
        val TAG3: String = UtilsCommon.makeLogTag(CameraPhotoChooserActivity::class.java.simpleName)
    }
}
