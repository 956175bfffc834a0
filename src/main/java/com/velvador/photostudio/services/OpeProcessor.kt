package com.velvador.photostudio.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.ConstructorActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.activities.PostprocessingActivity
import com.velvador.photostudio.activities.ResultActivity
import com.velvador.photostudio.activities.SimilarResultActivity
import com.velvador.photostudio.activities.portrait.PostprocessingActivityPortrait
import com.velvador.photostudio.activities.portrait.SimilarResultActivityPortrait
import com.velvador.photostudio.events.BaseEvent
import com.velvador.photostudio.events.ProcessingErrorEvent
import com.velvador.photostudio.events.ProcessingProgressEvent
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.events.ProcessingVariantEvent
import com.velvador.photostudio.events.WebProcessingEvent
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CompositionStep
import com.velvador.photostudio.models.ConstructorModel
import com.velvador.photostudio.models.CropNRotateBase
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.EditableMask
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.ProcessingProgressState
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel
import com.velvador.photostudio.services.opeprocessor.InternalProcessor
import com.velvador.photostudio.services.opeprocessor.ProcessInputData
import com.velvador.photostudio.services.processing.ProcessingVariantException
import com.velvador.photostudio.services.processing.ProcessorStateData
import com.velvador.photostudio.services.processing.WebProcessingException
import com.velvador.photostudio.utils.CoroutineOrThread
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.RemoteResources
import com.velvador.stickers.utils.UtilsCommon
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.delay

class OpeProcessor private constructor(context: Context) :
    FgService<Double>(context) {

    @JvmField
    val processingNotificationId = 1929287728

    override fun notificationId() = processingNotificationId

    fun onStartCommand(data: ProcessInputData) {
        val isStartedFromSavedState = data.oldTemplateModel != null

        // This is saved before the quality check, so the time is recorded even for requests that
        // get ignored.
        AnalyticsDeviceInfo.saveLastProcessingTime(appContext)

        // quality also selects the destination screen. The accepted values must match the when
        // branches below, because any value that passes this check but has no branch throws.
        val processingQuality = data.quality

        // Unknown destinations are ignored
        if (processingQuality != 0 &&
            processingQuality != 1 &&
            processingQuality != 2 &&
            processingQuality != 3 &&
            processingQuality != 4 &&
            processingQuality != 5 &&
            processingQuality != 8) {
            return
        }

        Log.i(TAG, "Start processing with sessionId:" + data.sessionId)

        // PREPARING is skipped whenever oldTemplateModel is set, and that includes startWithResult
        // calls that pass one.
        if (!isStartedFromSavedState) {
            EventBus.getDefault().postSticky(ProcessingProgressEvent(data.sessionId, ProcessingProgressState.PREPARING))
        }

        val context = appContext
        // Screen opened from the processing notification
        val intent = when (processingQuality) {
            0 -> ResultActivity.createBaseIntent(context)
            1 -> Intent(context,
                if (Utils.shouldHoldPortrait(context)) PostprocessingActivityPortrait::class.java else PostprocessingActivity::class.java)
            2 -> Intent(context,
                if (Utils.shouldHoldPortrait(context)) SimilarResultActivityPortrait::class.java else SimilarResultActivity::class.java)
            3 -> ConstructorActivity.getActivityIntent(
                context)
            // Destinations 4 and 5 get an intent with no target component.
            4 -> Intent()
            5 -> Intent()
            8 -> Intent(context, MainActivity::class.java)
            else -> throw IllegalArgumentException("Invalid action type!")
        }

        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP brings back an existing instance of the screen instead of stacking a new one.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("from_foreground_notification", true)

        val pendingIntent = PendingIntent.getActivity(context, 0, intent, Utils.getPendingIntentFlag())

        val contentTitle = context.getString(R.string.processing_notification_title)
        val notification = NotificationUtils.createChannelBuilder(
            context,
            "processing",
            R.string.processing_notification_channel)
            .setContentIntent(pendingIntent)
            .setTicker(contentTitle)
            .setContentTitle(contentTitle)
            .setSmallIcon(R.drawable.ic_notification_processing)
            .setWhen(System.currentTimeMillis())
            .setProgress(100, 0, true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setOngoing(true)
            .build()

        runAsync(data.sessionId, notification, "VM-OpeProcessor", true) {
            try {
                val output = InternalProcessor(
                    this@OpeProcessor,
                    data,
                    CoroutineOrThread(this)
                ).process()

                // A null output or a null resultEvent means no result event is posted.
                if (output != null) {
                    output.resultEvent?.let { event -> sendResult(this@OpeProcessor, data.duration, event) }
                }
            } catch (e: ProcessingVariantException) {
                EventBus.getDefault().postSticky(ProcessingVariantEvent(data.sessionId, e.processorState.state))
            } catch (e: WebProcessingException) {
                EventBus.getDefault().postSticky(WebProcessingEvent(data.sessionId, e.processorState.state))
            } catch (t: Throwable) {
                AnalyticsUtils.reportException(t, appContext)
                t.printStackTrace()

                // Analytics runs in its own try so that a failure here cannot stop the error event
                // from posting.
                try {
                    // A failed apply is logged only for destination 0, and not for HTTP or
                    // unknown-host errors.
                    if (data.quality == 0 &&
                        t !is HttpException && t !is UnknownHostException) {
                        val templateModel = data.templateModel

                        if (templateModel is CompositionModel) {
                            AnalyticsEvent.onCompositionApplied(appContext, templateModel.analyticId,
                                false, templateModel.tag, templateModel.source,
                                templateModel.noAdPosition, null)
                        } else {
                            AnalyticsEvent.onTemplateApplied(appContext, templateModel,
                                false, null, null)
                        }
                    }
                } catch (t2: Throwable) {
                    AnalyticsUtils.reportException(t2, appContext)
                    t2.printStackTrace()
                }

                run {
                    val templateModel = data.templateModel

                    if (templateModel is NeuroPortraitStyleModel) {
                        // Neuro-portrait styles need a non-null, non-empty cropModels array here.
                        val model: CropNRotateModel = data.cropModels!![0]
                        val source = model.uriPair.getLocalIdentifier(appContext)
                        AnalyticsEvent.onNeuroPortraitApplied(appContext, templateModel.processingLegacyId, templateModel.mComboId, false, source, null)
                    }
                }

                // Interruptions are only logged, other errors go to the UI
                if (t::class != InterruptedException::class && t::class != InterruptedIOException::class) {
                    // The check matches the exact class, so subclasses such as
                    // SocketTimeoutException are not treated as interruptions and still reach the
                    // UI.
                    val exception =
                        if (UtilsCommon.isNetworkAvailable(appContext)) t
                        else IOException(appContext.getString(R.string.no_connection))

                    EventBus.getDefault().postSticky(ProcessingErrorEvent(data.sessionId, exception))
                } else {
                    Log.w(TAG, "Service with sessionId ${data.sessionId} was interrupted", t)
                }
            }
        }
    }

    companion object : SingletonHolder1<OpeProcessor, Context>(::OpeProcessor) {
        @JvmField
        val TAG = KtUtils.getTag2(OpeProcessor::class)
        @JvmField
        val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5)
        @JvmField
        val TICK_MILLIS = TimeUnit.SECONDS.toMillis(1)
        /** The budget shared by all the upload waits of one processing call. */
        @JvmField
        val UPLOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30)
        /** A later upload wait never gets less than this, whatever the budget has left. */
        @JvmField
        val MIN_UPLOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5)

        suspend fun sendResult(processor: OpeProcessor, duration: Long, event: BaseEvent) {
            if (duration > 0) {
                // Hold the result until 10 seconds after the given uptime
                val queueDuration = duration + 10000L - SystemClock.uptimeMillis()

                if (queueDuration > 0) {
                    delay(queueDuration)
                }
            }

            EventBus.getDefault().postSticky(event)
        }

        @JvmStatic
        fun isProcessing(context: Context): Boolean {
            val job = getInstance(context).job
            return job != null && job.isActive
        }

        @JvmStatic
        fun startWithResult(context: Context,
                            sessionId: Double,
                            templateModel: TemplateModel,
                            oldTemplateModel: TemplateModel?,
                            event: ProcessingResultEvent,
                            constructor: Boolean,
                            postCropModels: Array<CropNRotateModel>?) {

            // Crop models are picked in this order: the explicit postCropModels; then a copy of
            // the constructor's originals when the result has no local URI; otherwise one model
            // built from the result URIs.
            val newModels = if (postCropModels != null) {
                postCropModels
            } else if (UtilsCommon.isEmpty(event.localUri) && oldTemplateModel is ConstructorModel) {
                // copyOf makes a new array, so changes to the array do not touch the old model's
                // array. The elements are still shared.
                oldTemplateModel.originalModels!!.copyOf()
            } else {
                val masks = EditableMask.getNextStepAltMasks(event)
                val cropModel = CropNRotateBase()
                // A crop rect from 0,0 to 1,1.
                cropModel.cropRect = RectF(0f, 0f, 1f, 1f)
                arrayOf<CropNRotateModel>(CropNRotateModel(
                    ImageUriPair(event.localUri, event.remoteUri, event.localUri, null),
                    cropModel, true, true, masks))
            }

            // The version is the smallest of the template version and every step version. For
            // example, a template at 5 with steps at 3 and 7 gives 3; with no steps it stays at 5.
            var version = templateModel.version

            for (step in event.steps) {
                version = minOf(version, step.version)
            }

            // A nonzero event stage maps to 1, and zero maps to 2.
            val analyticsStage = if (event.mode != 0) 1 else 2
            // 3 opens the constructor screen and 1 opens postprocessing, matching the when in
            // onStartCommand.
            val destination = if (constructor) 3 else 1
            val processingType =
                if (constructor) AnalyticsEvent.ProcessingType.Constructor
                else AnalyticsEvent.ProcessingType.getPostprocessingType(templateModel)

            startProcessing(context, destination, sessionId, templateModel, oldTemplateModel, newModels,
                event.steps, processingType, analyticsStage, version, null)
        }

        @JvmStatic
        fun startApplyProcessing(
            context: Context,
            sessionId: Double,
            templateModel: TemplateModel,
            cropModels: Array<CropNRotateModel>
        ) {
            val processingType = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel)
            // Destination 0 opens ResultActivity, with stage 0 and no steps.
            startProcessing(context, 0, sessionId, templateModel, null, cropModels, null,
                processingType, 0, templateModel.version, null)
        }

        @JvmStatic
        fun restoreState(context: Context, state: ProcessorStateData) {
            getInstance(context).onStartCommand(ProcessInputData(state))
        }

        @JvmStatic
        fun startRetouchProcessing(
            context: Context,
            sessionId: Double,
            templateModel: TemplateModel,
            cropModels: Array<CropNRotateModel>
        ) {
            val processingType = AnalyticsEvent.ProcessingType.getProcessingType(context, templateModel)
            // Destination 2 opens the similar-result screen.
            startProcessing(context, 2, sessionId, templateModel, null, cropModels, null,
                processingType, 0, templateModel.version, null)
        }

        @JvmStatic
        fun stopSession(context: Context, sessionId: Double) {
            getInstance(context).stopSession(sessionId)
        }

        @JvmStatic
        fun startProcessing(context: Context,
                            quality: Int,
                            sessionId: Double,
                            templateModel: TemplateModel,
                            oldTemplateModel: TemplateModel?,
                            cropModels: Array<CropNRotateModel>,
                            postprocessingSteps: ArrayList<CompositionStep>?,
                            type: AnalyticsEvent.ProcessingType,
                            stage: Int,
                            version: Int,
                            data: Bundle?) {

            // The before-apply event is logged only for destination 0: one event for compositions,
            // one for neuro portraits, and one for all other templates.
            if (quality == 0) {
                if (templateModel is CompositionModel) {
                    val compositionId = templateModel.analyticId
                    val position = templateModel.noAdPosition
                    val manager = AnalyticsWrapper.getAnalyticManager(context)
                    val builder = EventParams.builder()
                    builder.addParam("compositionId", AnalyticsEvent.formatId(compositionId))
                    builder.addIntParam("position", position)
                    builder.addOptionalParam("adProcessingNumber", null)
                    manager.logEvent("composition_before_apply", builder.build(), false)
                } else if (templateModel is NeuroPortraitStyleModel) {
                    AnalyticsEvent.onNeuroPortraitBeforeApply(context, templateModel.processingLegacyId, templateModel.mComboId)
                } else {
                    val manager = AnalyticsWrapper.getAnalyticManager(context)
                    val builder = EventParams.builder()
                    builder.addParam("legacyId", AnalyticsEvent.formatId(templateModel.processingLegacyId))
                    builder.addOptionalParam("adProcessingNumber", null)
                    manager.logEvent("template_before_apply", builder.build(), false)
                }
            }

            getInstance(context).onStartCommand(ProcessInputData(sessionId, quality, -1, templateModel, oldTemplateModel, cropModels,
                AnalyticsInfo.create(templateModel, type, cropModels.size), stage, version, data, postprocessingSteps))
        }
    }
}
