/*
 * Runs one image-processing session. It either resumes from a saved processor state, or prepares
 * image models and then branches on the quality code into sticker generation, similar-image
 * search, an early exit or server-side template application. applyTemplate polls for the result
 * URI, runs processing, can chain a second neuro-portrait combo pass whose steps are put in front
 * of the first pass's steps, and then posts a notification and analytics. waitResultUri retries
 * every 400 ms until a URI arrives. The finally block in process logs parameters for qualities 0,
 * 1 and 3 whether the session returned, threw or was cancelled.
 */
package com.velvador.photostudio.services.opeprocessor

import android.graphics.RectF
import android.net.Uri
import android.util.Log

import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photo.opeapi.ImageProcessModel
import com.velvador.photo.opeapi.exceptions.ImageUrlNotFound
import com.velvador.photo.opeapi.exceptions.NoFace
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.events.ProcessingProgressEvent
import com.velvador.photostudio.exceptions.NoPhotoUploadedException
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.CropNRotateBase
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.ProcessingProgressState
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel
import com.velvador.photostudio.notifications.LocalNotificationHelper
import com.velvador.photostudio.notifications.ProcessingResultData
import com.velvador.photostudio.services.OpeProcessor
import com.velvador.photostudio.services.RemoteRecentCheckerService
import com.velvador.photostudio.services.processing.ImageProcessModelProvider
import com.velvador.photostudio.services.processing.ProcessorState
import com.velvador.photostudio.utils.CoroutineOrThread
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.wastickers.SNDProcessorUtils
import com.velvador.stickers.utils.UtilsCommon

import kotlinx.coroutines.delay

import org.greenrobot.eventbus.EventBus

/**
 * Each instance handles the single session described by inputData and shares coroutineOrThread for
 * every cancellation check across its methods.
 */
internal class InternalProcessor(
  private val opeProcessor: OpeProcessor,
  private val inputData: ProcessInputData,
  private val coroutineOrThread: CoroutineOrThread
) {

  private val context = opeProcessor.context

  /**
   * Returns null on cancellation and for the quality codes that hand off elsewhere (2, 4, 5 and
   * 8). Otherwise it returns the output of applyTemplate. Exceptions propagate after the finally
   * block has logged analytics.
   */
  suspend fun process(): ProcessOutput? {
    // Declared outside the try so the finally block can read whatever was assigned before an early
    // return or an exception.
    var imageModels: Array<ImageProcessModel>? = null
    var imageOutput: ProcessOutput? = null

    try {
      // Checks cancellation before any work is done, so a cancelled session returns null without
      // touching the model provider.
      if (coroutineOrThread.isCancelled) {
        Log.i(
          OpeProcessor.TAG,
          "Worker thread with sessionId ${inputData.scale} is interrupted."
        )
        return null
      }

      val inputProcessorState = inputData.processorState

      // A saved state skips image preparation entirely, so imageModels stays null and the
      // analytics sizes logged in finally come out null.
      if (inputProcessorState != null) {
        imageOutput = applyTemplate(
          ProcessorState(
            inputProcessorState,
            context,
            null,
            null,
            coroutineOrThread
          )
        )
        return imageOutput
      }

      val modelProvider = ImageProcessModelProvider(context, coroutineOrThread)

      // cropModels and analytics are force-unwrapped here, so both must be non-null on this path
      // or a NullPointerException escapes through finally.
      imageModels = modelProvider.processImages(
        inputData.scale,
        inputData.templateModel,
        inputData.cropModels!!,
        inputData.analytics!!,
        inputData.quality
      )

      UtilsCommon.handleExtras(context, inputData.extras, null)

      // Checks cancellation again after image preparation and extras handling, before the result
      // is used.
      if (coroutineOrThread.isCancelled) {
        Log.i(
          OpeProcessor.TAG,
          "Worker thread with sessionId ${inputData.scale} is interrupted."
        )
        return null
      }

      // A null or empty array ends the session with NoPhotoUploadedException. This also guarantees
      // that imageModels[0] below exists.
      if (UtilsCommon.isNullOrEmpty(imageModels)) {
        throw NoPhotoUploadedException()
      }

      Log.v(OpeProcessor.TAG, "Great! all images are on servers, let's process")

      // Best crops are filled only when the template declares aspects.
      if (inputData.templateModel.aspects.isNotEmpty()) {
        ImageProcessModel.fillBestCrops(
          context,
          imageModels,
          inputData.templateModel,
          inputData.analytics
        )
      }

      // Qualities 4, 5, 8 and 2 end here with null after their own handling. Every other value
      // falls through to server processing.
      when (inputData.quality) {
        4, 5 -> {
          // nothing more to do here for these qualities
          return null
        }

        /* generating stickers */
        8 -> {
          SNDProcessorUtils.processStickers(
            opeProcessor,
            coroutineOrThread,
            inputData.scale,
            imageModels,
            inputData.overlayTemplate,
            inputData.cropModels,
            inputData.quality,
            inputData.layerCount,
            inputData.extras
          )
          return null
        }

        2 -> {
          AppHelpers.searchSimilar(
            context,
            inputData.scale,
            inputData.cropModels,
            imageModels
          )
          return null
        }

        else -> {
          //ok, process using server
        }
      }

      val imageModel: ImageProcessModel? = imageModels[0]
      val imageSize = imageModel?.source?.size

      "original image size: $imageSize"

      // The flag needs both conditions: with the setting enabled, mode 4 gives true, while mode 3
      // gives false.
      val hasWatermark = inputData.mode > 3 &&
        Settings.isPostprocessingFacedetectOriginalPhoto(context)

      imageOutput = applyTemplate(
        ProcessorState(
          context,
          inputData.scale,
          imageModels,
          null,
          inputData.templateModel,
          inputData.overlayTemplate,
          inputData.analytics,
          inputData.cropModels,
          inputData.compositionSteps,
          inputData.quality,
          inputData.layerCount,
          hasWatermark,
          null,
          null,
          false,
          inputData.duration,
          coroutineOrThread
        )
      )

      return imageOutput
    } finally {
      "finally sessionId=${inputData.scale}"

      // Only qualities 0, 1 and 3 are logged, so sessions that ended in the 2, 4, 5 or 8 branches
      // log nothing.
      val isAllowedQuality = inputData.quality.let {
        it == 0 || it == 1 || it == 3
      }

      if (isAllowedQuality)
        try {
          // For quality 0 the first crop rect is written as "left,top,right,bottom", for example
          // RectF(0.1f,0.2f,0.9f,0.8f) becomes "0.1,0.2,0.9,0.8". It becomes "-1" when there are
          // no crop models or the rect is null. Other qualities record "construct" or
          // "postprocessing" depending on the overlay template type.
          val cropBox = if (inputData.quality == 0) {
            if (UtilsCommon.isNullOrEmpty(inputData.cropModels)) {
              null
            } else {
              inputData.cropModels!!.first().cropNRotate.cropRect
            }.let { cropRect ->
              cropRect?.let {
                "${it.left},${it.top},${it.right},${it.bottom}"
              } ?: "-1"
            }
          } else {
            if (inputData.overlayTemplate is ConstructorModel)
              "construct"
            else
              "postprocessing"
          }

          val firstImageModel = if (imageModels == null) {
            null
          } else imageModels.firstOrNull()
          val firstImageUri = firstImageModel?.target

          // Falls back to the source size when the target has no size of its own and is the same
          // pair as the source.
          val firstSize = if (firstImageModel == null || firstImageUri == null) {
            null
          } else {
            if (firstImageUri.size == null &&
              firstImageModel.source == firstImageUri
            ) {
              firstImageModel.source.size
            } else firstImageUri.size
          }

          val originalImageSize = firstImageModel?.source?.size

          AnalyticsEvent.logImageProcessingParams(
            context,
            inputData.templateModel,
            originalImageSize,
            firstSize,
            imageOutput?.image?.size,
            cropBox,
            imageOutput?.time,
            imageOutput?.image?.uri
          )
        } catch (e: Throwable) {
          // Analytics failures are reported and swallowed, because a throw inside finally would
          // replace the session's own return value or exception.
          AnalyticsUtils.reportException(e, context)
          e.printStackTrace()
        }
    }
  }

  /**
   * Needs a non-empty cropModels whenever the template is a NeuroPortraitStyleModel or a combo
   * pass runs, since both paths read cropModels[0].
   */
  suspend fun applyTemplate(processorState: ProcessorState): ProcessOutput {
    val sessionId = processorState.state.scale
    val sourceWidth = processorState.state.sourceWidth
    val startTime = processorState.state.startTime
    val analyticsInfo = processorState.state.analyticsInfo
    val template = processorState.state.templateModel
    val cropModels = processorState.state.cropModels
    val imageModels = processorState.state.remoteImageModels

    // wait for the result uri when it is not known yet
    if (UtilsCommon.isEmpty(processorState.state.outputUri)) {
      // Polls only when no output URI is known yet. A resumed state that already carries one goes
      // straight to processing.
      try {
        waitResultUri(processorState)
      } catch (notFound: ImageUrlNotFound) {
        // Before rethrowing, each source URI is queued with RemoteRecentCheckerService. A failure
        // while queuing is reported so it cannot hide the original ImageUrlNotFound.
        try {
          val notFoundInfo = AnalyticsInfo.create(
            template,
            analyticsInfo.processingType
          )
          imageModels.indices.forEach {
            RemoteRecentCheckerService.enqueue(
              context,
              imageModels[it].source.uri,
              notFoundInfo
            )
          }
        } catch (e: Throwable) {
          AnalyticsUtils.reportException(e, context)
          e.printStackTrace()
        }

        throw notFound
      } catch (noFace: NoFace) {
        throw noFace
      }

      // On cancellation the result carries only the accumulated step time, with null image and
      // event.
      if (coroutineOrThread.isCancelled) {
        Log.i(
          OpeProcessor.TAG,
          "Worker thread with sessionId ${sessionId} is interrupted."
        )
        return ProcessOutput(processorState.totalStepTime, null, null)
      }
    }

    // The event is posted sticky, so subscribers that register later still receive the DOWNLOADING
    // state.
    EventBus.getDefault().postSticky(
      ProcessingProgressEvent(
        sessionId,
        ProcessingProgressState.DOWNLOADING
      )
    )

    // Kept mutable because a combo pass below replaces it with the combined result.
    var resultEvent = processorState.runProcessing()

    val neuroStyle = if (template is NeuroPortraitStyleModel) {
      Settings.getNeuroPortraitStyle(
        context,
        template.id.toInt()
      )
    } else null

    // A combo is present only for neuro-portrait templates whose stored style has one, and it
    // triggers a second processing pass on top of the first result.
    val combo = neuroStyle?.mCombo
    if (combo != null) {
      "Processing neuro style preview combo ${combo.id}"

      DbHelper.getInstance(context).let { db ->
        db.joinComboTemplates(combo, true)
      }

      val compositionModel = CompositionModel(
        context,
        combo,
        "neuro_portraits"
      )

      // The first pass's remote URI is used for both sides of the pair, and the first crop model's
      // altMasks are reused.
      val input = CropNRotateModel(
        ImageUriPair(
          resultEvent.remoteUri,
          null,
          resultEvent.remoteUri,
          null
        ),
        CropNRotateBase(),
        true,
        true,
        cropModels[0].altMasks
      )

      // A full-frame unit rect makes the second pass use the whole first result without cropping.
      input.cropNRotate.cropRect = RectF(0f, 0f, 1f, 1f)

      val stylePreviewProcessorState = ProcessorState(
        context,
        sessionId,
        arrayOf(input.toImageProcessModel()),
        null,
        compositionModel,
        processorState.state.overlayTemplateModel,
        analyticsInfo,
        arrayOf(input),
        null,
        sourceWidth,
        processorState.state.sourceHeight,
        processorState.state.hasWatermark,
        null,
        null,
        false,
        startTime,
        coroutineOrThread
      )

      waitResultUri(stylePreviewProcessorState)

      val comboProcessedImage = stylePreviewProcessorState.runProcessing()

      // The first pass's steps go at index 0 so the combined list stays in execution order. The
      // first result is also kept in lastOutOptions under "neuro_clean_style_result".
      comboProcessedImage.steps.addAll(0, resultEvent.steps)
      comboProcessedImage.lastOutOptions
        ?.putParcelable(
          "neuro_clean_style_result",
          resultEvent
        )

      resultEvent = comboProcessedImage
    }

    // The notification and the after-apply analytics run only when sourceWidth is 0. Neuro-style
    // analytics below are logged regardless of sourceWidth.
    if (sourceWidth == 0) {
      LocalNotificationHelper.getInstance(context).lastResultData =
        ProcessingResultData(
          resultEvent,
          template,
          cropModels
        )

      LocalNotificationHelper.getInstance(context)
        .showIfAllowed()
    }

    // Analytics errors are reported and swallowed so that a logging failure does not discard a
    // finished result.
    try {
      when (template) {
        is CompositionModel -> {
          if (sourceWidth == 0) {
            AnalyticsEvent.logCompositionAfterApply(
              context,
              template.analyticId,
              true,
              template.tag,
              template.source,
              template.noAdPosition,
              null
            )
          }
        }

        is NeuroPortraitStyleModel -> {
          val croppedPath = cropModels[0].uriPair
            .getLocalIdentifier(context)

          AnalyticsEvent.logNeuroPortraitsStyleApply(
            context,
            template.processingLegacyId,
            template.mComboId,
            true,
            croppedPath,
            processorState.state.errorMessage
          )
        }

        else -> {
          if (sourceWidth == 0) {
            AnalyticsEvent.logTemplateAfterApply(
              context,
              template,
              true,
              processorState.state.errorMessage,
              null
            )
          }
        }
      }
    } catch (e: Throwable) {
      AnalyticsUtils.reportException(e, context)
      e.printStackTrace()
    }

    // The sized URI comes from the original processorState even when the combo pass produced
    // resultEvent.
    return ProcessOutput(
      processorState.totalStepTime,
      processorState.state.sizedImageUri,
      resultEvent
    )
  }

  /**
   * The loop ends only when processOrReport returns a URI or when an exception, including
   * interruption, escapes.
   */
  suspend fun waitResultUri(state: ProcessorState) {
    var resultUri: Uri?
    do {
      // Interruption is checked both before and after the call, so a cancel that arrives during
      // processOrReport stops the loop before any wait.
      coroutineOrThread.throwIfInterrupted()
      resultUri = state.processOrReport()
      coroutineOrThread.throwIfInterrupted()
      if (resultUri == null) {
        // waitTime grows by 400 on each empty attempt. For example, three null results add 1200 to
        // waitTime and about 1.2 s of delay.
        state.waitTime += 400
        delay(400)
      }
    } while (resultUri == null)
  }
}
