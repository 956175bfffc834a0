/*
 * Renders a drawn clip into a video file in the cache directory and reports progress and outcome
 * through state. When stateValue is given, it is published as an already finished result and
 * nothing is rendered. Otherwise, state starts at PROCESS with progress 0, and a coroutine on
 * viewModelScope runs renderVideo on a copy of the painter. renderVideo loads the shaders and
 * bitmaps through Glide, builds sticker drawables from the collage bundle, and encodes with
 * EncodeAndMux. ProgressCallback turns encoder steps into percentages. The run ends by posting OK
 * with the file URI string, or ERROR with the throwable.
 */
package com.velvador.photostudio.draw

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.livedata.StatedData
import com.velvador.photostudio.models.ResultDraw
import com.velvador.photostudio.utils.ShareActivityHelper
import com.velvador.photostudio.utils.glide.MatrixTransformation
import com.velvador.stickers.controls.ClipPainter
import com.velvador.stickers.controls.CollageView
import com.velvador.stickers.controls.StickerDrawable
import com.velvador.stickers.gif.EncodeAndMux
import com.velvador.stickers.models.Collage
import com.velvador.stickers.service.ResultProcessorService
import com.velvador.stickers.utils.UtilsCommon
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareDrawTransitionViewModel(
        stateValue: String?,
        _context: Context,
        clipPainter: ClipPainter,
        private val resultDraw: ResultDraw,
        private val matrixTransformation: MatrixTransformation,
        private val copyCollageBundle: Boolean
) : ViewModel() {
    @SuppressLint("StaticFieldLeak")
    private val appContext: Context = _context.applicationContext
    // rendering works on its own copy of the painter
    private var painter = ClipPainter(clipPainter)
    /**
     * Taken from the caller's painter and used as the 100% mark for progress.
     */
    private var totalSteps = clipPainter.totalDuration
    private val _state = MutableLiveData<StatedData<String>>()
    val state = _state as LiveData<StatedData<String>>

    /**
     * Clearing the view model cancels viewModelScope, which is the only thing that makes the
     * encoder callback report cancellation.
     */
    private var renderJob: Job? = null

    init {
        // A null value means there is no result yet; a non-null value, such as the URI string this
        // class posts on success, skips rendering.
        if (stateValue == null) {
            _state.value = StatedData(StatedData.State.PROCESS, null, null, 0, null)
            renderJob = viewModelScope.launch {
                renderVideo(painter)
            }
        } else {
            _state.value = StatedData(StatedData.State.OK, stateValue, null, null, null)
        }
    }

    private suspend fun renderVideo(clipPainter: ClipPainter) {
        // Runs off the main thread because Glide's get() calls block and encoding is long-running.
        withContext(Dispatchers.Default) {
            var submittedTarget: Target<*>? = null
            try {
                // Any failure from here on, including this one, ends in the catch block and
                // becomes an ERROR state.
                if (!clipPainter.hasActions()) throw IllegalStateException("Painter has no actions")

                clipPainter.loadShaders(appContext)
                // The original bitmap is loaded only when the painter copy does not already carry
                // one.
                if (!clipPainter.hasBitmap()) {
                    val bitmap = resultDraw
                            .getOriginalRequestBuilder(appContext, matrixTransformation)
                            .submit()
                            .get()
                    clipPainter.bitmap = bitmap
                }
                val resultBitmapTarget = resultDraw.getResultRequestBuilder(appContext).submit()
                // Recorded so the catch block can release the Glide request if a later step fails.
                submittedTarget = resultBitmapTarget
                val bitmap = resultBitmapTarget.get()

                var stickerDrawables: ArrayList<StickerDrawable>? = null
                val collage = resultDraw.collageBundle
                if (collage != null) {
                    // When copying is requested, watermarks are removed from a copy, not from the
                    // bundle held by resultDraw.
                    val bundle = if (copyCollageBundle) {
                        val clonedCollage = Bundle(collage)
                        CollageView.removeWatermarks(clonedCollage)
                        clonedCollage
                    } else {
                        collage
                    }
                    // The collage is sized to the result bitmap, so stickers are laid out against
                    // the frame being encoded.
                    stickerDrawables = ResultProcessorService.buildStickerDrawables(appContext, bundle, Collage(bitmap.width, bitmap.height))
                }

                val shareFileName = ShareActivityHelper.buildShareFileName(resultDraw.templateModel, ProcessingResultEvent.Kind.VIDEO)
                val videoFile = File(UtilsCommon.cacheDir(appContext), shareFileName)
                val videoEncoder = EncodeAndMux()
                videoEncoder.encodePainter(clipPainter, 500, bitmap, videoFile.absolutePath, stickerDrawables, object : ProgressCallback(_state, totalSteps) {
                    // Reports cancelled once the withContext coroutine is no longer active, for
                    // example after the view model is cleared.
                    override fun isCancelled(): Boolean = !this@withContext.isActive
                })

                // Releases the result bitmap request only after encoding has used the bitmap.
                Glide.with(appContext).clear(resultBitmapTarget)

                clipPainter.shaderCache.clear()
                // postValue is used because this runs on a background dispatcher.
                _state.postValue(StatedData(StatedData.State.OK, Uri.fromFile(videoFile).toString(), null, null, null))
            } catch (t: Throwable) {
                // Catching Throwable also catches coroutine cancellation, so a cancelled render
                // also posts ERROR.
                t.printStackTrace()
                if (submittedTarget != null) Glide.with(appContext).clear(submittedTarget)
                _state.postValue(StatedData(StatedData.State.ERROR, null, t, null, null))
            }
        }
    }

    abstract class ProgressCallback(
            private val _state: MutableLiveData<StatedData<String>>,
            private val maxProgress: Int
    ) : EncodeAndMux.ProgressCallback {
        override fun onProgress(progress: Int) {
            if (isCancelled()) return
            // Integer percentage: 150 steps of 600 gives 150 * 100 / 600 = 25; nothing is posted
            // once cancelled.
            _state.postValue(StatedData(StatedData.State.PROCESS, null, null, progress * 100 / maxProgress, null))
        }
    }

    class Factory(
            private val stateValue: String?,
            private val context: Context,
            private val clipPainter: ClipPainter,
            private val resultDraw: ResultDraw,
            private val matrixTransformation: MatrixTransformation,
            private val copyCollageBundle: Boolean
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, and this class is always built from the stored arguments, with an
         * unchecked cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ShareDrawTransitionViewModel(stateValue, context, clipPainter, resultDraw, matrixTransformation, copyCollageBundle) as T
        }
    }
}
