/*
 * Runs the sticker-pack generation screen. startProcessing packs the chosen photo, the sticker
 * list from the parent tab's config and any cached intermediate results into a Bundle, then starts
 * OpeProcessor under a random session id. Results come back as sticky EventBus events on the main
 * thread, and each handler drops events whose session id differs from mSessionId. Progress events
 * drive a status ticker, a pass counter and a rotating image preview. A result event goes through
 * applyStickerResult, which merges stickers into the persisted SNDStickersModel, shows an error
 * dialog when needed and then leaves, waits or restarts. The @State fields survive recreation
 * through the Icepick injector.
 */
package com.velvador.photostudio.wastickers.fragments

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photo.opeapi.exceptions.AnotherPhoto
import com.velvador.photo.opeapi.exceptions.BadImage
import com.velvador.photo.opeapi.exceptions.NoFace
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ProcessingErrorEvent
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.ProcessingVariantEvent
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment
import com.velvador.photostudio.fragments.ToolbarFragment
import com.velvador.photostudio.models.CropNRotateBase
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.ProcessingVariantSelection
import com.velvador.photostudio.models.StubModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.services.OpeProcessor
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.utils.EventBusUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.wastickers.SNDProcessingProgressEvent
import com.velvador.photostudio.wastickers.SNDProcessingStickersEvent
import com.velvador.photostudio.wastickers.SNDStickersChangedEvent
import com.velvador.photostudio.wastickers.SNDStickersModel
import com.velvador.photostudio.wastickers.WAImage
import com.velvador.photostudio.wastickers.services.SNDCacheCheckerCleanerService
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.GlideUtils
import com.velvador.stickers.utils.UtilsCommon

import icepick.State

import java.util.HashSet
import java.util.Stack

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.DrawerToggleClickListener
import unnamed.ProcessingDialogClickListener
import com.velvador.photostudio.utils.ErrorHandler

/**
 * Hosted inside SNDStickersTabFragment: each navigation step casts parentFragment to it and
 * returns early when Utils reports it unavailable.
 */
open class SNDStickersProcessingFragment : ToolbarFragment() {
    /**
     * When true, processing adds to the existing pack: startProcessing sends generate_more and
     * keeps the current stickers instead of clearing them.
     */
    @State
    var mGenerateMore = false

    /**
     * Read once and reset to null by applyStickerResult; while non-null, updateContent puts the
     * screen into the retry state.
     */
    @State
    var mError: Throwable? = null

    /**
     * Id of the current OpeProcessor session. Every event handler compares it with
     * event.sessionId, so assigning a new random id makes any late events from the previous
     * session be ignored.
     */
    @State
    var mSessionId = 0.0

    /**
     * True from the start of a session until a result, error or variant event arrives;
     * startProcessing starts nothing while it is set, and cancelOperation does nothing while it is
     * clear.
     */
    @State
    var mInProcessing = false

    /**
     * Error event that arrived while paused; onResume replays it through handle and then clears
     * it.
     */
    @State
    var mErrorEvent: ProcessingErrorEvent? = null

    /**
     * Last progress event for this session, re-applied by updateContent.
     */
    @State
    var mProcessingProgressEvent: SNDProcessingProgressEvent? = null

    /**
     * State data from a variant selection; startProcessing sends it under ProcessorStateData.TAG
     * when no matching secondary image exists, and it is cleared once a session ends with a result
     * or an error.
     */
    @State
    var mPreRrocessorStateData: ProcessorStateData? = null

    /**
     * Set in onViewCreated; updateProgressViews returns without changes until all five of these
     * views are present.
     */
    var imageSwitcher: ImageSwitcher? = null
    var statusText: TextView? = null
    var counterText: TextView? = null
    var progressBar: ProgressBar? = null
    var retryButton: View? = null

    /**
     * What the views currently render; updateContent copies mError into currentError and resets
     * currentProgressEvent to null.
     */
    var currentError: Throwable? = null
    var currentProgressEvent: SNDProcessingProgressEvent? = null

    /**
     * Persisted pack state, assigned in onViewCreated and saved after each change to it.
     */
    lateinit var stickersModel: SNDStickersModel
    /**
     * True between onPause and onResume; error events arriving then are stored instead of handled.
     */
    var paused = false
    /**
     * One-shot guard so cancelOperation(true) stops the session at most once.
     */
    var cancelPending = true
    /**
     * Result event waiting for applyStickerResult, which clears it after use.
     */
    var pendingStickersEvent: SNDProcessingStickersEvent? = null
    /**
     * Photo crops from the arguments or the saved state; the first one becomes the primary image.
     */
    var cropModels: Array<CropNRotateModel>? = null
    /**
     * Uptime in milliseconds up to which showNextPreview returns without doing anything.
     */
    var nextPreviewTime = 0L
    /**
     * Queued image progress events; a Stack, so the newest is popped and shown first.
     */
    val previewStack = Stack<SNDProcessingProgressEvent>()

    /**
     * Set when the parent's config is missing or has no stickers.
     */
    @JvmField
    var stickersUnavailable = false
    /**
     * Set by a user cancel or photo change; cancelOperation(true) stops the session only after
     * this is true.
     */
    @JvmField
    var cancelled = false

    /**
     * Reposts itself every second while the fragment is alive and statusText exists. The text
     * changes every 6 ticks: ticks 1 to 5 pass 0, 6 to 11 pass 1 and 12 to 17 pass 2, which
     * setProgressText maps to description index 0, 1 and 0. The tick counter is never reset, so
     * the cycle carries on across reposts.
     */
    val progressTicker: Runnable = object : Runnable {
        private var tick = 0

        override fun run() {
            if (!UtilsCommon.isFinishing(this@SNDStickersProcessingFragment) && statusText != null) {
                setProgressText(++tick / 6)
                progressBar?.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Posted 2 s after a preview flips, to show the next queued preview.
     */
    val nextPreviewRunnable = Runnable {
        if (UtilsCommon.isFinishing(this)) return@Runnable
        showNextPreview()
    }

    /**
     * Builds the processor extras and starts a new session only when none is running; the extras
     * setup, including clearing the pack, runs even while a session is active.
     */
    fun startProcessing() {
        val parentFragment = parentFragment as SNDStickersTabFragment?
        if (Utils.isFragmentUnavailable(parentFragment)) {
            return
        }
        val context = requireContext()

        val extras = Bundle()
        // Generate-more keeps the current pack; otherwise the pack is wiped and the first crop
        // becomes the primary image.
        if (mGenerateMore) {
            extras.putBoolean("generate_more", true)
        } else {
            if (stickersModel.hasImages()) {
                clearStickers(context)
            }
            if (!UtilsCommon.isEmptyArray(cropModels)) {
                val model = stickersModel
                val image = WAImage(cropModels!![0])
                // A different photo also drops the secondary image and the locale that went with
                // the previous photo.
                if (!UtilsCommon.areEqual(model.primaryImage, image)) {
                    model.primaryImage = image
                    model.secondaryImage = null
                    model.locale = null
                }
            }
        }

        // Without a config or with an empty sticker list nothing can be generated:
        // stickersUnavailable records this and no session starts.
        val config = parentFragment!!.waConfig
        if (config == null || UtilsCommon.isEmpty(config.stickers)) {
            stickersUnavailable = true
            return
        }
        val stickers = config.stickers
        if (UtilsCommon.isEmpty(stickers)) {
            return
        }
        extras.putParcelableArrayList("snd_stickers", stickers)

        // With a precomposition model, the cached secondary image is reused only if its comboId
        // equals the model id, otherwise variant state data is sent if present; e.g. a cached
        // comboId of -1 against id 42 sends no image.
        val precMdl = config.internalPreCompositionModel
        if (precMdl != null) {
            extras.putParcelable("preprocessing_model", precMdl)
            val comboId = precMdl.id
            var image = stickersModel.secondaryImage
            if (image != null && image.comboId.toLong() != comboId) {
                image = null
            }
            if (image != null) {
                extras.putParcelable("preprocessing_image", image)
            } else if (mPreRrocessorStateData != null) {
                extras.putParcelable(ProcessorStateData.TAG, mPreRrocessorStateData)
            }
        }

        // The classifier result cached in stickersModel.locale goes along with the template id and
        // the non-strict flag.
        if (!TextUtils.isEmpty(config.internalClassifierTemplateId)) {
            extras.putString("classifier_template_id", config.internalClassifierTemplateId)
            extras.putBoolean("classifier_non_strict", config.isClassifierNonStrict)
            val result = stickersModel.locale
            if (result != null) {
                extras.putString("classifier_result", result)
            }
        }

        // Only one session at a time; the primary image is the only input, so without it nothing
        // starts.
        if (!mInProcessing) {
            val image = stickersModel.primaryImage
            val models = image?.let { arrayOf(it.toCropModel()) }
            if (UtilsCommon.isEmptyArray(models)) {
                return
            }

            // A fresh id makes events from any earlier session fail the sessionId checks.
            mSessionId = BaseEvent.nextRandom()
            OpeProcessor.startProcessing(
                context,
                8,
                mSessionId,
                mStubTemplateModel,
                mStubTemplateModel,
                models!!,
                null,
                AnalyticsEvent.ProcessingType.WAStickerTab,
                0,
                mStubTemplateModel.version,
                extras
            )
            // Marked before updateContent, which only acts while processing or holding an error.
            mInProcessing = true
            updateContent()
        }
    }

    /**
     * Renders either the error state (retry button and error text) or the progress state (ticker,
     * pass counter, preview). The switcher is also hidden while no progress event is current.
     */
    fun updateProgressViews() {
        if (UtilsCommon.isFinishing(this)) {
            return
        }
        val retryButton = retryButton
        val progressBar = progressBar
        val statusTextTv = statusText
        val counterTextTv = counterText
        val imageSwitcher = imageSwitcher
        if (null == retryButton || null == progressBar || null == statusTextTv || null == counterTextTv || null == imageSwitcher) {
            return
        }

        val error = currentError
        val isErrorVisible = error != null
        retryButton.visibility = if (isErrorVisible) View.VISIBLE else View.GONE
        progressBar.visibility = if (isErrorVisible) View.GONE else View.VISIBLE
        counterTextTv.visibility = if (isErrorVisible) View.GONE else View.VISIBLE
        imageSwitcher.visibility =
            if (isErrorVisible || currentProgressEvent == null) View.GONE else View.VISIBLE

        // Removed before reposting so only one chain of the ticker runs.
        progressBar.removeCallbacks(progressTicker)
        if (error == null) {
            setProgressText(0)
            progressBar.postDelayed(progressTicker, 1000)

            // "done/total" is shown only for multi-pass processing
            val passText = currentProgressEvent?.let { event ->
                val total = event.total
                // Example: done 2 and total 5 give 2/5; total 1, or done 0, leaves the counter
                // empty.
                val doPass = total > 1
                        && event.done in 1..event.total
                if (doPass) "${event.done}/${event.total}" else ""
            } ?: ""
            counterTextTv.text = passText

            // Starts the preview chain if an image is queued and the throttle allows it.
            showNextPreview()
        } else {
            statusTextTv.text = ErrorHandler.getErrorText(requireContext(), error, false)
        }
    }

    /**
     * Consumes pendingStickersEvent and mError and decides the next step. With generateMore true,
     * every outcome except stickers without errors restarts processing. With false, a pending
     * event that carries errors, or a stored error, ends in updateContent; with neither an event
     * nor an error, processing starts.
     */
    fun applyStickerResult(generateMore: Boolean) {
        val context = requireContext()
        var hasStickers = false
        var hasError = false
        var message: String? = null
        val event = pendingStickersEvent
        if (event != null) {
            // An event may carry results and errors at the same time, so both branches below can
            // run for one event.
            hasStickers = !UtilsCommon.isEmptyMap(event.results)
            hasError = !UtilsCommon.isEmptyMap(event.errors)
            if (hasStickers) {
                val model = stickersModel

                // Results are merged per comboId into imagesByComboId, so earlier entries stay
                // unless replaced and null results are skipped, while the stickers list is
                // replaced as a whole.
                if (!UtilsCommon.isEmptyMap(event.results) && !UtilsCommon.isEmpty(event.stickers)) {
                    event.image?.let { model.secondaryImage = it }
                    event.classifierResult?.let { model.locale = it }
                    event.results.forEach { (sticker, result) ->
                        if (result != null) {
                            model.imagesByComboId.put(sticker.comboId, WAImage(sticker, result))
                        }
                    }
                    model.stickers.clear()
                    model.stickers.addAll(event.stickers)
                    SNDStickersModel.save(context, model, true)
                }
            }
            if (hasError) {
                val isOnline = UtilsCommon.isOnline(context)
                // Errors caused by the photo itself suggest picking another photo
                val isUserError = isOnline && event.errors?.values?.any {
                    it is NoFace || it is AnotherPhoto || it is BadImage
                } == true
                if (!isOnline) {
                    message = getString(R.string.no_connection)
                } else if (!UtilsCommon.isEmptyMap(event.errors) && event.errors != null) {
                    val errorSb = StringBuilder()
                    val errorTypes = HashSet<Class<*>>()
                    event.errors.values
                        .filterNotNull()
                        .forEach {
                            if (errorTypes.add(it::class.java)) {
                                if (errorTypes.size > 1) {
                                    errorSb.append("\n")
                                }
                                errorSb.append(ErrorHandler.getErrorText(context, it, false))
                            }
                        }
                    if (errorSb.isNotEmpty()) {
                        message = errorSb.toString()
                    }
                }

                // Not cancelable, so the dialog closes only through one of its buttons.
                val builder = MaterialAlertDialogBuilder(
                    context,
                    R.style.Theme_Photo_Styled_Dialog
                )
                    .setMessage(message)
                    .setCancelable(false)

                // For photo-related errors the pack is wiped before either button acts; for other
                // errors positive retries and negative cancels.
                val onClick = DialogInterface.OnClickListener { _, which ->
                    if (UtilsCommon.isFinishing(this)) {
                        return@OnClickListener
                    }
                    if (isUserError) {
                        clearStickers(context)
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            changePhoto()
                        } else {
                            cancelProcessing()
                        }
                    } else {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startProcessing()
                        } else {
                            cancelProcessing()
                        }
                    }
                }

                if (isUserError) {
                    builder.setPositiveButton(R.string.wa_stickers_change_photo, onClick)
                        .setNegativeButton(R.string.cancel, onClick)
                } else {
                    builder.setPositiveButton(R.string.mixes_error_retry, onClick)
                        .setNegativeButton(R.string.cancel, onClick)
                    // The extra change-photo button is offered only with a connection.
                    if (isOnline) {
                        builder.setNeutralButton(
                            R.string.wa_stickers_change_photo,
                            ProcessingDialogClickListener(this, context)
                        )
                    }
                }

                builder.show()
            }

            // success is 1 only without errors; description is the dialog message, null when there
            // were no errors or no error text.
            val success = if (hasError) 0 else 1
            AnalyticsWrapper.getAnalyticManager(context).sendEvent(
                "stickers_tab_stickerpack_effect_apply",
                EventParams.builder()
                    .putObject("success", success.toString())
                    .putObject("description", message)
                    .params, false
            )
        }

        // Captured before clearing, because the branch below decides on these old values.
        val error = mError
        val stickersEvent = pendingStickersEvent
        val eventBus = EventBus.getDefault()
        // Removing the sticky result stops it from being delivered again after re-registration or
        // recreation.
        eventBus.removeStickyEvent(SNDProcessingStickersEvent::class.java)
        pendingStickersEvent = null
        mError = null

        if (hasStickers && !hasError) {
            // All stickers are ready: leave the processing screen
            cancelProcessing()
        } else if (error != null && !generateMore || stickersEvent != null) {
            if (generateMore) {
                startProcessing()
            } else {
                updateContent()
            }
        } else {
            startProcessing()
        }
    }

    /**
     * Processor failure for this session. While paused it is kept in mErrorEvent for onResume;
     * otherwise it is wrapped into a sticker result event and follows the same path as results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun handle(event: ProcessingErrorEvent) {
        if (UtilsCommon.isFinishing(this) || event.sessionId != mSessionId) {
            return
        }

        val eventBus = EventBus.getDefault()
        // Removed in both cases, so while paused mErrorEvent, saved by Icepick, is the only copy.
        eventBus.removeStickyEvent(ProcessingErrorEvent::class.java)
        if (paused) {
            mErrorEvent = event
        } else {
            mPreRrocessorStateData = null
            mInProcessing = false
            handle(SNDProcessingStickersEvent(mSessionId, event.error))
        }
    }

    /**
     * The processor asks for a variant choice: the session counts as ended here, and the dialog
     * reports back through variantCallback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(event: ProcessingVariantEvent) {
        if (UtilsCommon.isFinishing(this) || event.sessionId != mSessionId) {
            return
        }

        mInProcessing = false
        val eventBus = EventBus.getDefault()
        eventBus.removeStickyEvent(ProcessingVariantEvent::class.java)
        ProcessingVariantDialogFragment.show(requireActivity(), event.stateData, variantCallback)
    }

    /**
     * Final result for this session; removing the sticky event is left to applyStickerResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(event: SNDProcessingStickersEvent) {
        if (UtilsCommon.isFinishing(this) || event.sessionId != mSessionId) {
            return
        }
        mPreRrocessorStateData = null
        mInProcessing = false
        pendingStickersEvent = event
        applyStickerResult(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun handle(event: SNDProcessingProgressEvent) {
        if (UtilsCommon.isFinishing(this) || event.sessionId != mSessionId) {
            return
        }
        val eventBus = EventBus.getDefault()
        // Removes only this event instance.
        eventBus.removeStickyEvent(event)
        mProcessingProgressEvent = event
        setProgress(mProcessingProgressEvent)
    }

    /**
     * Not sticky: a pack change posted elsewhere just refreshes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handle(event: SNDStickersChangedEvent?) {
        if (UtilsCommon.isFinishing(this)) {
            return
        }
        updateContent()
    }

    val variantCallback: ProcessingVariantDialogFragment.Callback = object :
        ProcessingVariantDialogFragment.Callback {
        // Applies the choice to the state data and restarts; startProcessing sends that data when
        // no cached secondary image matches.
        override fun onVariantSelected(stateData: ProcessorStateData, selection: ProcessingVariantSelection) {
            ProcessingVariantDialogFragment.applySelection(stateData, selection)
            mPreRrocessorStateData = stateData
            startProcessing()
        }

        override fun cancel() {
            cancelProcessing()
        }

        // A ready variant result becomes the secondary image with a full-frame crop (0 to 1 on
        // both axes) and the comboId of config.internalPreCombo, or -1 without a usable parent;
        // startProcessing sends it only if that id equals the precomposition model id.
        override fun onResult(event: ProcessingResultEvent) {
            val sessionId = event.sessionId
            mSessionId = sessionId
            val parentFragment = parentFragment as SNDStickersTabFragment?
            var comboId = -1
            if (!Utils.isFragmentUnavailable(parentFragment)) {
                val config = parentFragment!!.waConfig
                val preCombo = config?.internalPreCombo
                comboId = preCombo?.id?.toInt() ?: -1
            }
            val model = stickersModel
            model.secondaryImage = WAImage(
                CropNRotateModel(
                    ImageUriPair(event.remoteUri,
                        event.localUri, event.remoteUri, null
                    ), CropNRotateBase(), true, true, null)
                        .apply {
                            cropNRotate.cropRect = RectF(0f, 0f, 1f, 1f)
                        }
            ).apply { this.comboId = comboId }
            startProcessing()
        }
    }

    /**
     * Queues only new image-kind events; the identity check skips an event that is already
     * current.
     */
    open fun setProgress(progress: SNDProcessingProgressEvent?) {
        if (progress != null && currentProgressEvent !== progress
            && progress.result.kind == ProcessingResultEvent.Kind.IMAGE
        ) {
            previewStack.push(progress)
        }
        currentProgressEvent = progress
        updateProgressViews()
    }

    /**
     * Shows at most one queued preview per call, throttled by nextPreviewTime. The image loads
     * into the switcher's hidden view; once ready, the switcher flips, the next call is allowed
     * after 2 s and nextPreviewRunnable is posted for then. While loading, the 6 s set at the end
     * blocks other calls; a failed load resets the time to 0 so the next call proceeds at once.
     */
    fun showNextPreview() {
        if (previewStack.isEmpty()) {
            return
        }
        if (UtilsCommon.isFinishing(this)) {
            return
        }
        val imageSwitcher = imageSwitcher
        if (imageSwitcher == null
            || imageSwitcher.visibility != View.VISIBLE
            || SystemClock.uptimeMillis() <= nextPreviewTime
        ) {
            return
        }
        val nextView = imageSwitcher.nextView as ImageView
        // Newest event first; older ones wait on the stack.
        val event = previewStack.pop()
        val url = event.result.localUri
        // Memory and disk caches are bypassed, so each preview is decoded from its local file.
        Glide.with(this)
            .asBitmap()
            .load(url)
            .downsample(DownsampleStrategy.AT_MOST)
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .override(512)
            .signature(GlideUtils.getSignature(url))
            .transform(CenterCrop(), RoundedCorners(UtilsCommon.dpToPx(24)))
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean {
                    nextPreviewTime = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap, model: Any, target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Returning false lets Glide still place the bitmap into nextView.
                    if (UtilsCommon.isFinishing(this@SNDStickersProcessingFragment)) return false
                    imageSwitcher.showNext()
                    nextPreviewTime = SystemClock.uptimeMillis() + 2000
                    imageSwitcher.postDelayed(nextPreviewRunnable, 2000)
                    return false
                }

            }
            )
            .into(nextView)

        nextPreviewTime = SystemClock.uptimeMillis() + 6000
    }

    /**
     * While previews are queued the first description always shows; otherwise tick selects one by
     * remainder, as traced at progressTicker.
     */
    fun setProgressText(tick: Int) {
        val textView = statusText
        if (UtilsCommon.isFinishing(this) || null == textView) {
            return
        }
        val index: Int
        if (!previewStack.isEmpty()) {
            index = 0
        } else {
            index = (tick % progressDescriptionIds.size)
        }
        textView.setText(progressDescriptionIds[index])
    }

    /**
     * Returns true whenever a sticky result exists, even if handle then drops it for a different
     * session; such an event stays sticky.
     */
    fun handleStickyStickersEvent(): Boolean {
        val eventBus = EventBus.getDefault()
        val event = eventBus.getStickyEvent(SNDProcessingStickersEvent::class.java)
        if (event != null) {
            handle(event)
            return true
        }
        return false
    }

    /**
     * Returns to the result screen, opens the photo chooser and stops the running session.
     */
    fun changePhoto() {
        val parentFragment = parentFragment as SNDStickersTabFragment?
        if (Utils.isFragmentUnavailable(parentFragment)) {
            return
        }
        parentFragment!!.showResultFragment()
        parentFragment.openPhotoChooser(true)
        cancelled = true
        cancelOperation(true)
    }

    /**
     * Returns to the result screen and stops the running session.
     */
    open fun cancelProcessing() {
        val parentFragment = parentFragment as SNDStickersTabFragment?
        if (Utils.isFragmentUnavailable(parentFragment)) {
            return
        }
        parentFragment!!.showResultFragment()
        cancelled = true
        cancelOperation(true)
    }

    /**
     * With pending true (user cancel, onStop, onDestroy) the session stops only once and only if
     * cancelled is set, and mInProcessing stays true, so stopping the fragment without a cancel
     * leaves the processor running. With pending false the session stops, a new id hides its late
     * events and processing is marked over.
     */
    fun cancelOperation(pending: Boolean) {
        if (!mInProcessing) {
            return
        }
        val context = requireContext()
        if (pending) {
            if (cancelPending) {
                if (cancelled) {
                    cancelPending = false
                    OpeProcessor.stopSession(context, mSessionId)
                }
            }
        } else {
            OpeProcessor.stopSession(context, mSessionId)
            mSessionId = BaseEvent.nextRandom()
            mInProcessing = false
        }
    }

    /**
     * Resets every part of the pack, saves it and schedules SNDCacheCheckerCleanerService.
     */
    open fun clearStickers(context: Context) {
        val model = stickersModel
        model.primaryImage = null
        model.secondaryImage = null
        model.locale = null
        model.imagesByComboId.clear()
        model.stickers.clear()
        SNDStickersModel.save(context, stickersModel, true)
        SNDCacheCheckerCleanerService.schedule(context, false)
    }

    /**
     * Acts only while processing or holding an error. It applies the last progress event, then
     * clears currentProgressEvent and the preview queue, so the preview stays hidden until the
     * next progress event arrives.
     */
    fun updateContent() {
        if (UtilsCommon.isFinishing(this)) {
            return
        }
        if (mInProcessing || mError != null) {
            setProgress(mProcessingProgressEvent)
            currentError = mError
            currentProgressEvent = null
            previewStack.clear()
            updateProgressViews()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_snd_stickers_processing, container, false)
    }

    override fun onDestroy() {
        cancelOperation(true)
        super.onDestroy()
    }

    /**
     * Stops the ticker; onResume restarts it when there is no error.
     */
    override fun onPause() {
        paused = true
        progressBar?.removeCallbacks(progressTicker)
        super.onPause()
    }

    /**
     * progressBar!! assumes the view exists. paused is cleared first so the replayed error is
     * handled instead of being deferred again.
     */
    override fun onResume() {
        paused = false
        super.onResume()
        if (currentError == null) {
            progressBar!!.removeCallbacks(progressTicker)
            progressBar!!.postDelayed(progressTicker, 1000)
        }
        mErrorEvent?.let {
            handle(it)
            mErrorEvent = null
        }
        updateContent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArray(CropNRotateModel.TAG, cropModels)
    }

    override fun onStop() {
        super.onStop()
        cancelOperation(true)
    }

    /**
     * Loads the pack, wires the views and then either restores after recreation or starts from the
     * arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBusUtils.bindToFragment(this)
        val context = requireContext()
        stickersModel = SNDStickersModel.load(context)
        // Inside MainActivity the toggle shows the hamburger icon; elsewhere it shows a close icon
        // and the sticker title becomes visible.
        val isMain = activity is MainActivity
        if (!isMain) {
            view.findViewById<View>(R.id.sticker_title).visibility = View.VISIBLE
        }
        (view.findViewById<View?>(R.id.drawer_toggle_btn) as ImageView).let {
            it.setImageResource(if (isMain) R.drawable.ic_menu_hamburger_gray else R.drawable.ic_close_grey)
            it.setOnClickListener(DrawerToggleClickListener(this, isMain))
        }
        imageSwitcher = view.findViewById(R.id.imageSwitcher)
        statusText = view.findViewById(android.R.id.text1)
        counterText = view.findViewById(android.R.id.progress)
        progressBar = view.findViewById(R.id.progressBar)
        AppHelpers.tintProgressBar(progressBar)
        retryButton = view.findViewById(R.id.retry_button)
        // Retry passes generateMore true, so applyStickerResult restarts processing unless
        // stickers without errors are pending.
        retryButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (UtilsCommon.isFinishing(this@SNDStickersProcessingFragment)) {
                    return
                }
                applyStickerResult(true)
                updateContent()
            }
        })
        updateProgressViews()

        // handle arguments
        if (savedInstanceState != null) {
            // Recreated: the crops come from the saved state and the @State fields from Icepick; a
            // sticky result is tried before anything else.
            cropModels =
                Utils.getParcelableArrayFromBundle<CropNRotateModel>(
                    savedInstanceState,
                    CropNRotateModel.TAG, Array<CropNRotateModel>::class.java
                )
            if (null == pendingStickersEvent) {
                val handled = handleStickyStickersEvent()
                if (!handled || null == pendingStickersEvent) {
                    // Restored while processing, but the processor is no longer running
                    if (mInProcessing) {
                        if (!OpeProcessor.isProcessing(context)) {
                            // A fresh id makes stray events from the old session be ignored before
                            // result handling runs.
                            mSessionId = BaseEvent.nextRandom()
                            applyStickerResult(false)
                        }
                    }
                }
            }
        } else {
            val extras = arguments
            // Arguments come from newInstance; without session_id the screen closes at once.
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(logTag, "Empty intent extras!")
                cancelProcessing()
                return
            }
            mGenerateMore = extras.getBoolean("generate_more")
            // The caller's id is adopted, so sticky events already posted for that session are
            // accepted.
            mSessionId = extras.getDouble("session_id")
            Utils.getParcelableArrayFromBundle<CropNRotateModel>(
                extras,
                CropNRotateModel.TAG, Array<CropNRotateModel>::class.java
            )?.let {
                if (!UtilsCommon.isEmptyArray(it)) {
                    cropModels = it
                }
            }
            // A sticky result is consumed first. With none for this session, applyStickerResult
            // finds no event and no error and starts processing.
            if (!handleStickyStickersEvent() || EventBus.getDefault()
                    .getStickyEvent(SNDProcessingStickersEvent::class.java) != null
            ) {
                applyStickerResult(false)
            }
        }
        // Registers variantCallback with the variant dialog through the host activity; the cast
        // requires a ToolbarActivity host.
        ProcessingVariantDialogFragment.attachCallback(
            requireActivity()
                    as ToolbarActivity, variantCallback
        )
    }

    companion object {
        @JvmField
        val logTag = UtilsCommon.makeLogTag(
            SNDStickersProcessingFragment::class.java.getSimpleName()
        )

        /**
         * Stub template passed to OpeProcessor both as template arguments and for its version.
         */
        val mStubTemplateModel: TemplateModel =
            StubModel(900000009, "snd_generate_stickers")

        /**
         * Status texts cycled by setProgressText; index 0 also shows whenever previews are queued.
         */
        val progressDescriptionIds = intArrayOf(
            R.string.progress_description_4,
            R.string.progress_description_0
        )

        /**
         * Packs the arguments that onViewCreated reads on a fresh start; session_id must be
         * present there.
         */
        @JvmStatic
        fun newInstance(
            sessionId: Double,
            models: Array<CropNRotateModel>?, generateMore: Boolean,
        ): SNDStickersProcessingFragment {
            val fragment = SNDStickersProcessingFragment()
            val args = Bundle()
            args.putDouble("session_id", sessionId)
            args.putBoolean("generate_more", generateMore)
            args.putParcelableArray(CropNRotateModel.TAG, models)

            fragment.arguments = args
            return fragment
        }
    }
}
