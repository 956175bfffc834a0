/*
 * Handles a web page's nativePhotoSelect request. It reads photo count, aspect ratios, crop,
 * camera, tab and search options from the URI, builds a stub template from them, and launches
 * either a portrait-camera or a photo-chooser activity for a result. Both launchers share one
 * result callback, and the contracts turn the returned crop-and-rotate models into
 * PhotoSelectResult objects. The JavaScript callback name is kept in jsCallbackFunc and saved to
 * and restored from a Bundle, so it outlives recreation of the host while the picker is open.
 */
package com.velvador.photostudio.utils.web.processors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.google.gson.annotations.SerializedName
import com.velvador.photostudio.activities.WebPhotoChooserActivity
import com.velvador.photostudio.activities.WebPortraitCameraActivity
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.StubModel
import com.velvador.photostudio.models.TemplateFlags
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudio.utils.lifecycle.OnExtraTheme
import com.velvador.photostudio.utils.lifecycle.SavedStateHelper
import com.velvador.photostudio.utils.lifecycle.SavedStateProvider
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.stickers.utils.UtilsCommon
import unnamed.PhotoSelectResultCallback

class NativePhotoSelectProcessor(
    val activityOrFragment: ActivityOrFragment,
    val actionCallBack: WebActionUriParser.ActionCallBack, val jsController: JsController
) : WebActionUriParser.ActionProcessor, SavedStateProvider {

    /**
     * Set from the func parameter on every request and persisted under js_callback_func by
     * saveState and restoreState.
     */
    var jsCallbackFunc: String? = null

    init {
        // Registers this object as a saved-state provider under stateKey, so saveState and
        // restoreState are called with the host's state.
        SavedStateHelper.init(activityOrFragment, Companion.stateKey, this)
    }

    private val activityResultCallback: ActivityResultCallback<Array<PhotoSelectResult>?> =
        PhotoSelectResultCallback(this)

    private val photoChooserLauncher: ActivityResultLauncher<WebPhotoChooserInputData> =
        activityOrFragment.registerForActivityResult(
        WebPhotoChooserResultContract(), activityResultCallback)

    private val portraitCameraLauncher: ActivityResultLauncher<WebPortraitCameraInputData> =
        activityOrFragment.registerForActivityResult(
        WebPortraitCameraResultContract(), activityResultCallback)

    override fun saveState(): Bundle {
        return Bundle().apply {
            putString("js_callback_func", jsCallbackFunc)
        }
    }

    override fun restoreState(state: Bundle) {
        jsCallbackFunc = state.getString("js_callback_func")
    }

    @Suppress("ComplexMethod")
    override fun process(action: String, uri: Uri): Boolean {
        if (action != "nativePhotoSelect") return false

        val ctx = activityOrFragment.getContext()
        // When the host is finishing or has already saved its state, the request is consumed
        // without launching anything, so no other processor takes it.
        if (UtilsCommon.isFinishing(ctx) || activityOrFragment.isStateSaved()) return true

        jsCallbackFunc = uri.getQueryParameter("func")
        if (jsCallbackFunc.isNullOrEmpty()) {
            actionCallBack.onError(uri, null, "missing callback func", null)
            return true
        }

        // Falls back to 1 when num_photos is absent, not a number, or rejected by
        // Utils.isInRange(…, 1, 10); for example, "abc" throws NumberFormatException, which is
        // reported, and 1 is used.
        var numPhotos = 1
        val numPhotosStr = uri.getQueryParameter("num_photos")
        if (!TextUtils.isEmpty(numPhotosStr)) {
            try {
                numPhotos = numPhotosStr!!.toInt()
                if (!Utils.isInRange(numPhotos, 1, 10)) {
                    numPhotos = 1
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                AnalyticsUtils.reportException(ex, ctx!!)
                numPhotos = 1
            }
        }
        // Only the exact value 1 turns on original aspect; any other value or absence leaves it
        // off and selects EMPTY_FLAGS below.
        val originalAsp = "1" == uri.getQueryParameter("original_asp")
        val aspectsStr = uri.getQueryParameter("asp")
        var aspects = TemplateModel.paranoiсParseAspects(aspectsStr, numPhotos)
        // When the asp parameter yields no aspects, StubModel.DEFAULT_ASP is used instead.
        if (UtilsCommon.isEmptyArray(aspects)) aspects = StubModel.DEFAULT_ASP

        val useCropStr = uri.getQueryParameter("use_crop")
        // Crop defaults to on: an absent or empty use_crop, or 1, enables it, while use_crop=0
        // disables it.
        val useCrop = TextUtils.isEmpty(useCropStr) || "1" == useCropStr

        val showStr = uri.getQueryParameter("show")
        // Starting the camera applies only to single-photo requests; show is trimmed and compared
        // ignoring case, so " Camera " also matches.
        val startCamera = 1 == numPhotos && showStr?.trim()?.equals("camera", true) == true

        val useNeuroCamStr = uri.getQueryParameter("neurocamera")
        // The neuro camera also requires exactly one photo, plus a neurocamera value equal to 1
        // after trimming.
        val useNeuroCamera = 1 == numPhotos && "1" == useNeuroCamStr?.trim()

        var applySearch = false
        var applyFaces = false
        var tabName: String? = null
        val tabStr = uri.getQueryParameter("tab")
        if (!TextUtils.isEmpty(tabStr)) {
            // tab=celebs turns on both search and faces; tab=faces turns on search, turns off
            // faces and uses the tag celebs; any other non-empty tab keeps its own name with faces
            // on and search off.
            tabName = when (tabStr) {
                "celebs" -> tabStr.also {
                    applySearch = true
                    applyFaces = true
                }
                "faces" -> {
                    applySearch = true
                    applyFaces = false
                    "celebs"
                }

                else -> tabStr.also {
                    applySearch = false
                    applyFaces = true
                }
            }
        }

        val searchQuery = uri.getQueryParameter("search")

        ErrorHandler.hideSnackbars()

        var templateModel: TemplateModel?
        if (UtilsCommon.isEmptyArray(aspects)) aspects = StubModel.DEFAULT_ASP

        val tags = if (tabName == null) null else arrayOf(tabName)

        var extraParams: Bundle? = null
        // Extra params are built only for a non-empty search query; otherwise null goes into the
        // StubModel.
        if (!TextUtils.isEmpty(searchQuery)) {
            val builder = TemplateModel.ExtraParamsBuilder().setWebTabSearchQuery(searchQuery)
            extraParams = builder.build()
        }

        val flags = if (originalAsp) TemplateFlags.ORIGINAL_ASP else
            TemplateFlags.EMPTY_FLAGS
        templateModel = StubModel(
            900000003L, "photo_chooser", numPhotos, aspects,
            applySearch, tags, applyFaces, extraParams, flags)

        // The portrait camera opens only when show=camera and neurocamera=1 both hold, and each
        // already implies one photo; otherwise the chooser is launched with the neuro-camera and
        // start-camera flags.
        if (startCamera && useNeuroCamera)
            portraitCameraLauncher.launch(WebPortraitCameraInputData(activityOrFragment, templateModel,
                useCrop, false))
        else
            photoChooserLauncher.launch(WebPhotoChooserInputData(activityOrFragment, templateModel, useCrop,
                false, useNeuroCamera, startCamera))

        // The host is marked as launched only after one of the two launchers has been started.
        activityOrFragment.markLaunched()
        return true
    }

    companion object {

        private val stateKey = KtUtils.getTag2(NativePhotoSelectProcessor::class)
    }

    abstract class BaseResultContract<I> : ActivityResultContract<I, Array<PhotoSelectResult>?>() {

        /**
         * A non-OK result yields null. An OK result yields an empty array when the intent has no
         * models or the first model has no remote URI. Otherwise it yields one PhotoSelectResult
         * per model, in the returned order.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Array<PhotoSelectResult>? {
            if (resultCode != Activity.RESULT_OK) return null

            val cropAndRotate = intent?.extras?.let {
                Utils.getParcelableArrayFromBundle(it, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java)
            }
            if (UtilsCommon.isEmptyArray(cropAndRotate) || cropAndRotate!![0].uriPair.remote == null) return emptyArray()

            return Array(cropAndRotate.size) { PhotoSelectResult(cropAndRotate[it]) }
        }
    }

    /**
     * Carries the host as an OnExtraTheme so createIntent can apply the host's extra theme to the
     * intent it builds.
     */
    class WebPhotoChooserInputData(
        internal val onExtraTheme: OnExtraTheme, internal val templateModel: TemplateModel,
        internal val showCrop: Boolean, internal val startedFromNeuroCamera: Boolean,
        internal val useNeuroCamera: Boolean, internal val startCamera: Boolean
    )

    class WebPortraitCameraInputData(
        internal val onExtraTheme: OnExtraTheme, internal val templateModel: TemplateModel,
        internal val showCrop: Boolean, internal val startedFromGallery: Boolean
    )

    class WebPhotoChooserResultContract : BaseResultContract<WebPhotoChooserInputData>() {

        /**
         * Builds the chooser intent from the input data, then lets the host apply its extra theme
         * before the intent is returned for launch.
         */
        override fun createIntent(context: Context, input: WebPhotoChooserInputData): Intent {
            val intent = WebPhotoChooserActivity.createIntent(context, input.templateModel,
                input.startedFromNeuroCamera, input.showCrop, input.useNeuroCamera, input.startCamera)
            input.onExtraTheme.applyExtraTheme(intent)
            return intent
        }
    }

    class WebPortraitCameraResultContract : BaseResultContract<WebPortraitCameraInputData>() {

        /**
         * Builds the portrait-camera intent the same way; this activity is never told to start
         * from the gallery, since process passes false.
         */
        override fun createIntent(context: Context, input: WebPortraitCameraInputData): Intent {
            val intent = WebPortraitCameraActivity.createIntent(context, input.templateModel, input.showCrop,
                input.startedFromGallery)
            input.onExtraTheme.applyExtraTheme(intent)
            return intent
        }
    }

    /**
     * Gson serialization uses the SerializedName keys: image_url, crop, rotation and flip.
     */
    class PhotoSelectResult(cropNRotateModel: CropNRotateModel) {

        @SerializedName("image_url")
        val imageUrl: String? = cropNRotateModel.uriPair.remote?.uri?.toString()

        @SerializedName("crop")
        val crop: FloatArray? =
            cropNRotateModel.cropNRotate.cropRect?.let {
                Utils.clampAndRoundRect(it)
                UtilsCommon.rectToFloatArray(it)
            }

        @SerializedName("rotation")
        val rotation = cropNRotateModel.cropNRotate.rotateDegrees

        @SerializedName("flip")
        val flip = cropNRotateModel.cropNRotate.flip
    }
}
