/*
 * Builds a composition document from a finished processing result, posts it to the server and
 * reports the created model or the error through state. create launches one job on viewModelScope
 * and moves the work to Dispatchers.Default. When text stickers are present, the collage is first
 * rendered to a cache file and uploaded, and that upload becomes the result URL. Any throw ends as
 * an ERROR state, success ends as OK, and a cancelled run returns at its checkpoints without
 * posting anything. The REST client lives in a companion field shared by all instances, and when
 * the job completes the notification is cancelled.
 */
package com.velvador.photostudio.services

import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.livedata.StatedData
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.Fixed
import com.velvador.photostudio.models.SizedImageUri
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.stickers.controls.CollageView
import com.velvador.stickers.models.StickerKind
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.File

class CompositionCreatorViewModel(app: Application) : AndroidViewModel(app) {

    private val mutableState: MutableLiveData<StatedData<CompositionModel?>> = MutableLiveData<StatedData<CompositionModel?>>()
    val state: LiveData<StatedData<CompositionModel?>> = mutableState
    /**
     * Holds the most recently launched job; a second create overwrites it without cancelling the
     * earlier one.
     */
    var scopeJob: Job? = null

    fun create(collageBundle: Bundle?,
               postDescription: String?,
               processingResult: ProcessingResultEvent,
               fixed: Fixed,
               context: PhotoLab,
               templateModel: TemplateModel?) {
        val notificationManager = NotificationManagerCompat.from(context)
        // The handler attached after launch runs on success, error and cancellation alike, so the
        // notification is removed in every case.
        scopeJob = viewModelScope.launch {
            withContext(Dispatchers.Default) {
                try {
                    // Cancellation checkpoint: returning here posts no state, but the completion
                    // handler still cancels the notification.
                    if (!isActive) return@withContext

                    val hasDraw = CollageView.hasStickers(collageBundle)
                    val descriptionLength = (postDescription?.length ?: 0)
                    val newDoc = CompositionAPI.NewDoc().apply {
                        description = postDescription
                        // steps is guaranteed non-null so that addTemplateSteps and addTextSteps
                        // can append to it.
                        if (steps == null) {
                            steps = ArrayList()
                        }
                    }
                    // Fails before any upload or network call; the outer catch turns this into an
                    // ERROR state.
                    if (UtilsCommon.isEmpty(processingResult.steps)) throw IllegalArgumentException("Empty processingStepModels")
                    newDoc.addTemplateSteps(processingResult.steps, fixed)
                    // The && short-circuits, so collageBundle!! is evaluated only when hasDraw is
                    // true; addTextSteps appends text steps to newDoc.steps and its boolean
                    // decides whether a merged image is needed.
                    val hasText = hasDraw && CompositionAPI.NewDoc.addTextSteps(context, collageBundle!!.getParcelableArrayList("stickers"), newDoc.steps)
                    if (hasText) {
                        // Watermark stickers are removed from the list held in the bundle before
                        // rendering, so the merged image is produced without them.
                        removeWatermarkStickers(this@CompositionCreatorViewModel, collageBundle!!)
                        val remoteUri = processingResult.remoteUri
                        var imageExtension = com.velvador.photostudio.utils.AppHelpers.getExtension(remoteUri)
                        // A remote URI with no extension falls back to "jpg", giving the cache
                        // file "composition.jpg".
                        if (TextUtils.isEmpty(imageExtension)) imageExtension = "jpg"
                        // The file name is fixed, so every run writes over the same cache file.
                        val mergeLocalFile = File(UtilsCommon.getCacheDir(context), "composition." + imageExtension)
                        Share.processSticker(context, true, processingResult.localUri, collageBundle, mergeLocalFile, true)
                        val uploadResult: SizedImageUri
                        try {
                            uploadResult = CacheAndUpload.uploadFile(context, null, Uri.fromFile(mergeLocalFile), null, AnalyticsEvent.ProcessingStage.Upload_1)
                        } catch (e: Throwable) {
                            // Only an HttpException supplies a code and description; any other
                            // failure is logged with both null, then rethrown to the outer catch.
                            var code: Int? = null
                            var description: String? = null
                            if (e is HttpException) {
                                code = e.code
                                description = e.description
                            }
                            AnalyticsEvent.logCompositionResultUploadFailed(context, code, description)
                            throw e
                        }
                        AnalyticsEvent.logCompositionResultUploaded(context, uploadResult.uri)
                        newDoc.resultUrl = uploadResult.uri.toString()
                    } else {
                        // Without text stickers, the already uploaded processing result is reused
                        // unchanged.
                        newDoc.resultUrl = processingResult.remoteUri.toString()
                    }
                    if (!isActive) return@withContext

                    if (templateModel is CompositionModel) {
                        // A template counts as reduced when the step counts differ. For example, 3
                        // template models against 2 processing steps means no parentId is set.
                        val isTemplateReduced = processingResult.steps.size != templateModel.templateModels.size
                        if (!isTemplateReduced) {
                            newDoc.parentId = templateModel.id.toInt()
                        }
                    }

                    val response: Response<CompositionAPI.Doc>
                    try {
                        val mClient: CompositionAPI?
                        if (com.velvador.photostudio.services.CompositionCreatorViewModel.Companion.client == null) {
                            synchronized(com.velvador.photostudio.client.RestClient::class.java) {
                                run {
                                    if (com.velvador.photostudio.services.CompositionCreatorViewModel.Companion.client == null) {
                                        // The client is built from the important client with the
                                        // two timeout values passed to customizeTimeouts.
                                        val builder: okhttp3.OkHttpClient.Builder = OkHttpUtils.customizeTimeouts(OkHttpUtils.getImportantClient(context), 15000L, 120_000L)
                                        com.velvador.photostudio.services.CompositionCreatorViewModel.Companion.client = com.velvador.photostudio.client.RestClient.createNewClient(context, builder)
                                    }
                                    mClient = com.velvador.photostudio.services.CompositionCreatorViewModel.Companion.client
                                }
                            }
                        } else {
                            mClient = com.velvador.photostudio.services.CompositionCreatorViewModel.Companion.client
                        }

                        // Sends newDoc as a Gson JSON string with a blocking execute, which runs
                        // on the Default dispatcher. Transport failures are logged with a null
                        // exception and rethrown.
                        response = mClient!!.createDoc(Gson().toJson(newDoc)).execute()
                    } catch (e: Throwable) {
                        AnalyticsEvent.logCompositionCreateFailed(context, null)
                        throw e
                    }

                    if (!response.isSuccessful) {
                        val message = ErrorHandler.parseErrorField(response)
                        // The status message is used when the parsed error field is empty.
                        val httpException = HttpException(response.raw().code, if (TextUtils.isEmpty(message)) response.raw().message else message)
                        AnalyticsEvent.logCompositionCreateFailed(context, httpException)
                        throw httpException
                    }
                    // The feed is notified as soon as the server reports success, before the body
                    // is read.
                    FeedLoader.notifyFeedChanged(context)
                    val doc: CompositionAPI.Doc = response.body()!!
                    val api: DbHelper = DbHelper.getInstance(context)
                    api.joinComboTemplates(doc, false)

                    // Counts text steps in the server's returned doc, not in newDoc, for the
                    // analytics event.
                    var txtCount = 0
                    for (step in doc.steps) {
                        if (step.type == CompositionAPI.Step.Type.text) txtCount++
                    }
                    AnalyticsEvent.logCompositionCreate(context, templateModel, doc.getAnalyticName(), processingResult.steps, txtCount, descriptionLength)
                    // A cancellation arriving after the server created the doc still suppresses
                    // the OK state.
                    if (!isActive) return@withContext

                    val rsp = CompositionModel(context, doc, "post")
                    // postValue is used because this runs off the main thread.
                    mutableState.postValue(com.velvador.photostudio.livedata.StatedData<CompositionModel?>(com.velvador.photostudio.livedata.StatedData.State.OK, rsp, null, null, null))
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.reportException(e, context)
                    // Every failure path ends here, including rethrown upload and create errors,
                    // with the throwable carried in the ERROR state.
                    mutableState.postValue(com.velvador.photostudio.livedata.StatedData<CompositionModel?>(com.velvador.photostudio.livedata.StatedData.State.ERROR, null, e, null, null))
                }
            }
        }.also { it.invokeOnCompletion(CancelNotificationHandler(notificationManager)) }
    }

    companion object {

        /**
         * Shared by all view model instances and written only inside the synchronized block in
         * create.
         */
        private var client: CompositionAPI? = null


        /**
         * Removes the entries whose StickerKind is identical to Watermark, using the iterator so
         * deletion is allowed during traversal. A null or empty sticker list is left untouched.
         */
        fun removeWatermarkStickers(model: CompositionCreatorViewModel, b: Bundle) {
            val stickers = b.getParcelableArrayList<Bundle>("stickers")
            if (!UtilsCommon.isEmpty(stickers)) {
                val itr = stickers!!.iterator()
                while (itr.hasNext()) {
                    val s = itr.next()
                    if (s!!.getParcelable<StickerKind>(StickerKind.EXTRA) === StickerKind.Watermark) itr.remove()
                }
            }
        }
    }
}
