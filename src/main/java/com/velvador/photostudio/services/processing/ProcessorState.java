/*
 * Runs one remote processing job for a single template or a multi-step composition and turns its
 * output into a local result. prepareStep pushes a step's inputs to the processing API.
 * resolveResultUri polls that step and moves on step by step until the last step's URI is stored
 * in state.outputUri. runProcessing then downloads that URI, measures the file and builds the
 * ProcessingResultEvent. All progress lives in the shared ProcessorStateData (progress index,
 * processorSteps list, attempt counter, outputUri), while this object keeps the timing totals and
 * counters. runProcessing throws unless a polling loop such as processUntilReady has first set
 * outputUri; fetchRawResult is a polling alternative for single-step models.
 */
package com.velvador.photostudio.services.processing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.OpeApi;
import com.velvador.photo.opeapi.exceptions.BadImage;
import com.velvador.photo.opeapi.exceptions.NoSuchTemplate;
import com.velvador.photo.opeapi.exceptions.OpeApiException;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photo.opeapi.retrofit.RawProcessResult;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.BuildConfig;
import com.velvador.photostudio.events.ProcessingProgressEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.fragments.ProcessingVariantDialogFragment;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.OriginalToResultMatrix;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.ProcessingProgressState;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.FaceFinderService;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.LicensingHelper;
import com.velvador.photostudio.utils.Market;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Pairs the shared job state with the clients that act on it: OpeApi for queueing and polling, an
 * OkHttp client for downloads, an optional face detection thread, and the coroutine or thread
 * wrapper checked for interruption.
 */
public class ProcessorState {
    /**
     * Shared mutable job data. processorSteps is filled in step order, one entry per prepared
     * step, and progress is the index of the step being polled.
     */
    public final ProcessorStateData state;

    public final Context context;
    public final OkHttpClient httpClient;
    public final OpeApi opeApi;
    public final CoroutineOrThread coroutineThread;
    public final OriginalFaceDetectThread faceDetectThread;

    /**
     * Uptime stamp taken when the latest prepareStep call finished.
     */
    public long stepEndTime;
    /**
     * Running sums in milliseconds: prepare covers prepareStep calls, request covers polling
     * calls, wait covers throttling and every deliberate sleep, and total covers runProcessing.
     */
    public long prepareTime;
    public long requestTime;
    public long waitTime;
    public long totalTime;

    /**
     * requestCount counts poll requests. retryCount counts consecutive socket timeouts and is
     * reset to 0 after any prepare or poll that gets through.
     */
    public int requestCount;
    public int retryCount;

    /**
     * Convenience constructor that packs the job parameters into a new ProcessorStateData and
     * hands it to the main constructor, which builds the face thread and the OpeApi client.
     */
    public ProcessorState(
            Context context, double scale,
            ImageProcessModel[] remoteImageModels,
            ImageProcessModel[] localImageModels,
            TemplateModel templateModel,
            TemplateModel overlayTemplateModel,
            AnalyticsInfo analyticsInfo,
            CropNRotateModel[] cropModels,
            ArrayList<CompositionStep> compositionSteps,
            int sourceWidth, int sourceHeight,
            boolean hasWatermark,
            OkHttpClient opeClient, OkHttpClient httpClient,
            boolean faceDetection,
            long timeoutMs,
            CoroutineOrThread coroutineThread) {

        this(
            new ProcessorStateData(context, scale,
                    remoteImageModels, localImageModels,
                    templateModel, overlayTemplateModel,
                    analyticsInfo,
                    cropModels, compositionSteps,
                    sourceWidth, sourceHeight,
                    hasWatermark, faceDetection,
                    timeoutMs
            ),
            context, opeClient, httpClient, coroutineThread
        );
    }

    /**
     * Builds the request for step stepIndex and queues it remotely. It picks the input models and
     * the crop/content list, chooses the output size, then pushes the request unless the template
     * uses web processing. The returned step carries the request id, which the polling methods use
     * later. Preparing step i reads the result of step i-1, so steps must be prepared in order.
     */
    public final ProcessorStep prepareStep(int stepIndex) throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        ImageProcessModel[] currentInputModels;
        TemplateModel templateModel;
        ArrayList<CropNRotateModel> contents;
        CompositionStep compositionStep;
        int retryAttempt = 0;

        // Composition branch: the step template comes from the composition's list, and inputs may
        // come from the previous step's output.
        if (state.templateModel instanceof CompositionModel) {
            CompositionModel compositionModel = (CompositionModel) state.templateModel;
            compositionStep = compositionModel.templateModels.get(stepIndex);
            templateModel = compositionStep;

            ImageProcessModel previousStepResultModel = null;

            // Step i-1 is always present when step i is prepared, because resolveResultUri only
            // advances progress after a step has produced a result.
            ProcessorStep previousStep = stepIndex > 0 ?
                    state.processorSteps.get(stepIndex - 1) :
                    null;

            Uri resultUri = previousStep != null ?
                    previousStep.resultUri :
                    null;

            // The previous step's first input extras are carried forward only when that step's
            // version passes EditableMask.checkVersion; otherwise the options are null.
            if (resultUri != null) {
                HashMap<String, String> outOptions = previousStep.inputModels.length > 0 &&
                        EditableMask.checkVersion(previousStep.compositionStep.version) ?
                        previousStep.inputModels[0].extras : null;

                // Wraps the previous step's output as an input model, borrowing source and
                // keepAspect from the first remote image model.
                previousStepResultModel = new ImageProcessModel(
                        state.remoteImageModels[0].source,
                        new SizedImageUri(resultUri, null), null, 0, 0, outOptions,
                        state.remoteImageModels[0].keepAspect
                );
            }

            // The list is copied so the set and add calls below leave the template's own list
            // intact. The elements are still shared, so the uriPair update on result slots reaches
            // the template content too.
            contents = new ArrayList<>(compositionStep.contents);

            if (!UtilsCommon.isEmpty(contents)) {
                ArrayList<ImageProcessModel> modifiedModels = new ArrayList<>();

                for (ListIterator<CropNRotateModel> contentIt = contents.listIterator(); contentIt.hasNext(); ) {
                    CropNRotateModel content = contentIt.next();

                    ImageProcessModel model;

                    // Each content slot is one of three kinds: the previous step's result, a fixed
                    // image built from the content itself, or a user image taken from the remote
                    // models.
                    if (content.isResult()) {
                        model = previousStepResultModel;
                        if (model != null) {
                            content.uriPair.remote = previousStepResultModel.target;
                        }
                    } else if (content.isFixed()) {
                        model = content.toImageProcessModel();
                    } else {
                        // Clamps the index to the last remote model and advances state.attempt
                        // until it gets there. With 3 remote models and attempt 0, the user slots
                        // take indices 0, 1 and 2. Attempt rises to 2 and then stays, so any
                        // further slot reuses index 2.
                        int modelAttempt = Math.max(0, Math.min(state.remoteImageModels.length - 1, state.attempt));
                        if (state.attempt < state.remoteImageModels.length - 1) {
                            retryAttempt++;
                            state.attempt++;
                        }
                        model = state.remoteImageModels[modelAttempt];
                        CropNRotateModel cropModel = state.cropModels[modelAttempt];
                        cropModel.setFromImageProcessModel(model);
                        // Replaces the slot with the crop model of the chosen input, after syncing
                        // it from that model, so the step records the crop actually sent.
                        contentIt.set(cropModel);
                    }

                    modifiedModels.add(model);
                }

                // Input models keep the same order as the content slots they came from.
                currentInputModels = modifiedModels.toArray(new ImageProcessModel[modifiedModels.size()]);
            } else {
                // A step without contents takes the previous result as its only input. It records
                // a content slot pointing at that result, or the shared result stub if there is
                // none yet.
                if (stepIndex > 0) {
                    // This array holds a null element when the previous step produced no result.
                    currentInputModels = new ImageProcessModel[] {previousStepResultModel };

                    if (previousStepResultModel != null) {
                        SizedImageUri sizedImageUri = new SizedImageUri(CropNRotateModel.RESULT_STUB_URI, null);
                        ImageUriPair imageUriPair = new ImageUriPair(
                                sizedImageUri,
                                null,
                                previousStepResultModel.target, null);
                        CropNRotateModel cropModel = new CropNRotateModel(imageUriPair, new CropNRotateBase(), true, true);
                        contents.add(cropModel);
                    } else {
                        contents.add(CropNRotateModel.RESULT_STUB_MODEL);
                    }
                } else {
                    // A first step without contents sends every remote model and builds its
                    // content from the crop models.
                    currentInputModels = state.remoteImageModels;
                    contents.addAll(CompositionStep.initStepContent(state.cropModels, currentInputModels));
                }
            }

            // Dispatch analytics event
            EventBus.getDefault().postSticky(
                    new ProcessingProgressEvent(state.scale, ProcessingProgressState.PROCESSING, stepIndex + 1, state.stepCount));
            AnalyticsEvent.logCompositionProcessingStart(
                    context, state.templateModel.getAnalyticId(),
                    templateModel.getProcessingLegacyId(), stepIndex);
        } else {
            // A single template posts progress without step numbers, and marks every remote model
            // as used by setting attempt to their count.
            EventBus.getDefault().postSticky(
                    new ProcessingProgressEvent(state.scale, ProcessingProgressState.PROCESSING));
            currentInputModels = state.remoteImageModels;
            templateModel = state.templateModel;
            contents = CompositionStep.initStepContent(state.cropModels, currentInputModels);
            retryAttempt = state.attempt = state.remoteImageModels.length;
        }

        String requestId;
        // Only the last step of a composition, or the only step of a single template, counts as
        // the result step.
        boolean isResultStep = stepIndex == state.stepCount - 1;

        int outputSize;
        // sourceWidth 8 on the result step fixes the size at 512, or -1 for video. Otherwise GIF
        // results use the stored GIF size setting (default 540), video results use maxResolution,
        // and the rest use deviceClass.
        if (state.sourceWidth == 8 && isResultStep) {
            outputSize = templateModel.isVideoResult() ?
                    -1 : 512;
        } else {
            if (templateModel.isGifResult()) {
                outputSize = Settings.getProcessingResultSizeGif(context, 540);
            } else if (templateModel.isVideoResult()) {
                outputSize = state.maxResolution;
            } else {
                outputSize = state.deviceClass;
            }
        }
        Bundle methodOptions = null;
        // Only video results also pass the size in the method options, under "result_size".
        if (templateModel.isVideoResult()) {
            methodOptions = new Bundle();
            methodOptions.putInt("result_size", outputSize);
        }
        ImageProcessModel[] requestModels = currentInputModels;
        if (!UtilsCommon.isEmptyArray(state.localImageModels)) {
            // local images are only sent with the request, the step keeps its own inputs
            ArrayList<ImageProcessModel> combinedImagesList = new ArrayList<>(Arrays.asList(currentInputModels));
            // Local images are appended after the step inputs, so they always come last in the
            // request.
            combinedImagesList.addAll(Arrays.asList(state.localImageModels));
            requestModels = combinedImagesList.toArray(new ImageProcessModel[combinedImagesList.size()]);
        }

        String specialTransparent = null;
        // sourceWidth 7 adds the special_transparent tag to the request.
        if (state.sourceWidth == 7) {
            specialTransparent = "<special_transparent>1</special_transparent>";
        }

        ProcessingModel processingModel = new ProcessingModel(context, templateModel);
        ProcessingModel.ApiType apiType = processingModel.getApiType();

        // The remote composition id and the one-based step number are sent only for compositions
        // with a real (non-fake) id; otherwise both are null.
        String remoteTemplateId = null;
        if (state.templateModel instanceof CompositionModel
                && !TemplateModel.isFakeId(state.templateModel.id)) {
            remoteTemplateId = state.templateModel.legacyId;
        }

        // Web processing is never queued. The sentinel id "web_processing" makes the polling
        // methods throw WebProcessingException right after this step is stored.
        if (templateModel.containsWebProcessing()) {
            requestId = "web_processing";
        } else {
            requestId = opeApi.pushImageToProcessQueue(
                    context, remoteTemplateId,
                    remoteTemplateId != null ?
                            stepIndex + 1 : null, // see OpeApi#pushImageToProcessQueue
                    processingModel, requestModels, specialTransparent,
                    outputSize, methodOptions);
        }

        // Text label built from the API type and the step's legacy id; the polling methods attach
        // it as effectName when the template is reported missing.
        String key = apiType.name() + " #" + processingModel.templateModel.getProcessingLegacyId();
        // The step's own CompositionStep holds the final contents, and its outOptions later
        // collect result metadata such as variants, masks and size.
        CompositionStep resultStep = new CompositionStep(templateModel, contents);

        // Web data stored in the template step's options is copied into the new step's options, so
        // it survives into the result.
        String webData = templateModel instanceof CompositionStep ?
                ResultWebProcessingFragment.getWebData(((CompositionStep) templateModel).outOptions) :
                null;
        if (!TextUtils.isEmpty(webData)) {
            ResultWebProcessingFragment.putWebData(resultStep.outOptions, webData);
        }

        // The caller appends this step to processorSteps and resets retryCount.
        return new ProcessorStep(
                resultStep,
                requestId, key, currentInputModels, retryAttempt);
    }

    /**
     * Downloads the final result and packages it as the job's result event, which is also stored
     * in state.resultEvent. It needs state.outputUri to be set first. Result size is measured in
     * different ways depending on sourceWidth, and for the default kind face check flags are
     * computed.
     */
    public ProcessingResultEvent runProcessing() throws InterruptedException, OpeApiException, IOException, ExecutionException {
        if (UtilsCommon.isEmptyUri(state.outputUri)) {
            throw new IllegalStateException("resultRemoteUri is null");
        }

        long startAt = SystemClock.uptimeMillis();
        // The sourceWidth groups {4,5} and {8,9} do not overlap, so isKbd != isSticker is true
        // exactly when either flag is set.
        boolean isKbd = state.sourceWidth == 4 || state.sourceWidth == 5;
        boolean isSticker = state.sourceWidth == 8 || state.sourceWidth == 9;
        boolean isSprayProcessor = state.sourceWidth == 7;
        String fileNamePrefix;
        // A ConstructorModel overlay supplies its own prefix; kbd, sticker and sourceWidth 7 jobs
        // use the local identifier of the first crop model.
        if (state.overlayTemplateModel instanceof ConstructorModel) {
            fileNamePrefix = ((ConstructorModel) state.overlayTemplateModel).getResultFilePrefix();
        } else if (isKbd != isSticker || isSprayProcessor) {
            fileNamePrefix = state.cropModels[0].uriPair.getLocalIdentifier(context);
        } else {
            fileNamePrefix = "";
        }

        String resultId;
        // Example: a sticker job with prefix "abc" and legacyId "My Effect-2" gives
        // "sndstkr_abcMy_Effect2". Spaces become underscores first, then every character outside
        // letters, digits and underscore is removed. sourceWidth 0 always uses "cache", so each
        // such job writes the same base name.
        if (state.sourceWidth != 0) {
            resultId =
                    (isSticker ?
                        "sndstkr_" : isKbd?
                            "kbd_" : "pp_"
                    ) + fileNamePrefix + state.templateModel
                            .legacyId
                            .replace(' ', '_')
                            .replaceAll("[^A-Za-z0-9_]", "");
        } else {
            resultId = "cache";
        }
        AnalyticsEvent.ProcessingStage processingStage = AnalyticsEvent.ProcessingStage.Download_1;

        File downloadedFile = null;
        // Kbd and sticker jobs first try Glide's disk cache; any failure there silently falls
        // through to a network download.
        if (isKbd || isSticker) {
            try {
                downloadedFile = loadFromGlideCache(state.outputUri, UtilsCommon.getResultDir(context).getAbsolutePath(), resultId);
            } catch (Throwable e) {
                // ignore and go to simple method
            }
        }

        // Retries the download up to threadCount extra times, sleeping timeoutMs before each
        // retry. With threadCount 2 that is at most 3 attempts. The analytics stage moves from
        // Download_1 to Download_2 to Download_3 and then stays at Download_3. An
        // IllegalArgumentException is rethrown at once without retrying.
        if (downloadedFile == null) {
            int retryCount = 0;
            do {
                try {
                    downloadedFile = downloadResult(
                            state.outputUri, UtilsCommon.getResultDir(context).getAbsolutePath(), resultId, state.analyticsInfo,
                            processingStage, httpClient);
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logMessage("DownloadStage=" + processingStage.name() + ", Uri to download: " + state.outputUri);
                    AnalyticsUtils.reportException(e, context);

                    if (e instanceof IllegalArgumentException) {
                        throw e;
                    }

                    if (retryCount < state.threadCount) {
                        retryCount += 1;

                        try {
                            waitTime += state.timeoutMs;
                            Thread.sleep(state.timeoutMs);
                        } catch (Throwable throwable) {
                            // An interrupt during the back-off sleep ends the job; any other sleep
                            // failure is logged and the retry goes ahead.
                            if (throwable instanceof InterruptedException) {
                                throw (InterruptedException) throwable;
                            }
                            throwable.printStackTrace();
                        }

                        switch (processingStage) {
                            case Download_1: {
                                processingStage = AnalyticsEvent.ProcessingStage.Download_2;
                                break;
                            }

                            case Download_2: {
                                processingStage = AnalyticsEvent.ProcessingStage.Download_3;
                                break;
                            }
                        }
                    } else {
                        throw e;
                    }
                }
            } while (true);
        }

        // A missing file is reported as absent external storage when that is the cause, otherwise
        // as an image that could not be opened.
        if (!downloadedFile.exists()) {
            if (!UtilsCommon.isExternalStorageAvailable()) {
                throw new ExternalStorageAbsent();
            }

            throw new CouldNotOpenImageException();
        }

        final Uri outputUri = Uri.fromFile(downloadedFile);

        // Without a template the result is treated as an image; otherwise the kind follows the
        // downloaded file's extension.
        final ProcessingResultEvent.Kind resultKind = state.templateModel == null ?
            ProcessingResultEvent.Kind.IMAGE :
            ProcessingResultEvent.Kind.getKindByFileExtension(downloadedFile.getName());

        Size resultSize;

        // The remote file name is stored as errorMessage and also serves as the Glide signature
        // below, so each remote result gets its own cache entries.
        state.errorMessage = state.outputUri.getLastPathSegment();

        OriginalToResultMatrix cornerMatrix = null;
        int resultCheckFlags = 0;
        // sourceWidth 3 only reads the image dimensions.
        if (state.sourceWidth == 3) {
            resultSize = GlideUtils.fetchSize(context, outputUri);
        } else if (state.sourceWidth == 4 ||
                state.sourceWidth == 5 ||
                state.sourceWidth == 8 ||
                state.sourceWidth == 9) {
            // sourceWidth 5, 8 and 9 decode just the size, and a failure leaves it null after
            // reporting. sourceWidth 4 skips sizing entirely.
            if (state.sourceWidth == 5 || state.sourceWidth == 8 || state.sourceWidth == 9) {
                try {
                    resultSize = GlideUtils.sizeRequest(context).load(outputUri).submit().get();
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(e, context);
                    resultSize = null;
                }
                state.sizedImageUri = new SizedImageUri(state.outputUri, resultSize);
            } else {
                state.sizedImageUri = new SizedImageUri(state.outputUri, null);
                resultSize = null;
            }
        } else {
            // Default kind: decodes the result through Glide to get a drawable for the face check
            // and a size for the composition metadata.
            Drawable drawable = null;
            try {
                RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                        .load(outputUri)
                        .skipMemoryCache(false)
                        .signature(new ObjectKey(state.errorMessage));
                // GIFs are decoded in full, and their size comes from the drawable. Other images
                // are decoded only scaled down to fit maxSize by maxSize, so their true size is
                // read separately from the file.
                if (AppHelpers.isGifExtension(AppHelpers.getExtension(outputUri))) {
                    drawable = requestBuilder.submit().get();
                    resultSize = drawable == null ? null : new Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } else {
                    int maxSize = SimpleAsyncImageLoader.getMaxImageSize(context);
                    drawable = requestBuilder
                            .downsample(new com.velvador.stickers.utils.GlideUtils.SizedDownsampleStrategy(DownsampleStrategy.CENTER_INSIDE))
                            .transform(new com.velvador.stickers.utils.GlideUtils.FitCenterOnlyDownscale())
                            .submit(maxSize, maxSize)
                            .get();
                    resultSize = GlideUtils.fetchSize(context, outputUri);
                }
                state.sizedImageUri = new SizedImageUri(state.outputUri, resultSize);
            } catch (Throwable e) {
                // Size and sizedImageUri are reset before the rethrow, so only a video result
                // continues with no size.
                resultSize = null;
                state.sizedImageUri = new SizedImageUri(state.outputUri, null);

                // a failed MP4 decode is not fatal
                if (resultKind != ProcessingResultEvent.Kind.VIDEO) {
                    throw e;
                }
                AnalyticsUtils.logMessage("Glide decode MP4 failed " + state.analyticsInfo);
                AnalyticsUtils.reportException(e, context);
                e.printStackTrace();
            }

            // Flag bits: 1 means a face was found on the original, 2 means one was found on the
            // result.
            boolean isFaceDetected = false;

            // The original-face bit is only set for watermarked results. It waits at most 5000 ms
            // for the detection thread and uses whatever it found by then. Without a thread,
            // faceDetection or sourceHeight 1 counts as a face.
            if (state.hasWatermark) {
                if (faceDetectThread != null) {
                    try {
                        faceDetectThread.join(5000);
                        isFaceDetected = faceDetectThread.faceFound;
                    } catch (Throwable e) {
                        if (e instanceof InterruptedException) {
                            throw (InterruptedException) e;
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (state.faceDetection) {
                        isFaceDetected = true;
                    } else {
                        if (state.sourceHeight == 1) {
                            isFaceDetected = true;
                        }
                    }
                }
            }
            resultCheckFlags = isFaceDetected ? 1 : 0;

            // check whether the template really found a face
            Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            // Only a BitmapDrawable gives a bitmap, so other drawable types and a failed decode
            // skip the result face check.
            if (bitmap != null) {
                if (FaceFinderService.hasFaceInBitmap(context, bitmap)) {
                    resultCheckFlags |= 2;

                }
            }

            // without a watermark, a face found on the result also marks the original
            if (!state.hasWatermark && resultCheckFlags == 2) {
                // Without a watermark the original bit is never set above, so the flags can only
                // be 0 or 2, and 2 becomes 3 here.
                resultCheckFlags |= 1;
            }
        }

        // The result size and, for images only, the original-to-result corner matrix go into the
        // last composition step's options. For non-image kinds a null matrix is stored.
        final ArrayList<CompositionStep> compositionSteps = state.getCompositionSteps();
        if (resultSize != null && !UtilsCommon.isEmpty(compositionSteps)) {
            CompositionStep compositionStep = compositionSteps.get(compositionSteps.size() - 1);
            compositionStep.outOptions.putParcelable(Size.EXTRA, resultSize);
            cornerMatrix = resultKind == ProcessingResultEvent.Kind.IMAGE ? OriginalToResultMatrix.fromMetadata(context, outputUri, resultSize, state) : null;
            compositionStep.outOptions.putParcelable("corners_matrix", cornerMatrix);
        }

        totalTime += SystemClock.uptimeMillis() - startAt;
        // The event keeps both the local file URI and the remote URI, plus the composition steps
        // carrying the options set above.
        state.resultEvent = new ProcessingResultEvent(
                state.scale,
                resultKind,
                outputUri,
                state.outputUri,
                state.errorMessage,
                compositionSteps,
                resultCheckFlags
        );

        return state.resultEvent;
    }

    /**
     * Single-step polling that returns the API's raw result instead of a URI. The first call only
     * prepares and queues step 0 and returns null. Later calls throttle, fetch, and return the
     * result once it is non-null; until then they return null after the step's timeout check.
     */
    public RawProcessResult fetchRawResult() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        if (state.stepCount > 1) {
            throw new IllegalStateException("getRawResult supports only single step model");
        }

        try {
            if (!Utils.isValidListIndex(state.processorSteps, 0)) {
                long startedAt = SystemClock.uptimeMillis();
                ProcessorStep step = prepareStep(0);
                stepEndTime = SystemClock.uptimeMillis();
                prepareTime += stepEndTime - startedAt;
                retryCount = 0;
                state.processorSteps.add(step);
                if ((TextUtils.equals(step.name, "web_processing"))) {
                    throw new WebProcessingException(this);
                }
                return null;
            }

            ProcessorStep step = state.processorSteps.get(0);

            try {
                long startedAt = SystemClock.uptimeMillis();
                // Time spent in throttle counts as waiting, not as request time.
                step.throttle();
                waitTime += SystemClock.uptimeMillis() - startedAt;

                startedAt = SystemClock.uptimeMillis();
                Bundle outOptions = step.compositionStep.outOptions;
                RawProcessResult rawResult = opeApi.fetchRawProcessResult(step.name);
                requestCount++;
                SystemClock.uptimeMillis();
                requestTime += SystemClock.uptimeMillis() - startedAt;
                retryCount = 0;
                if (rawResult != null) {
                    return rawResult;
                }

                step.checkTimeout();
            } catch (BadImage e) {
                e.uri = Arrays.toString(step.inputModels);
                throw e;
            } catch (NoSuchTemplate e) {
                e.effectName = step.key;
                throw e;
            }
        } catch (SocketTimeoutException e) {
            // Consecutive socket timeouts are retried after a timeoutMs sleep. With threadCount 3,
            // the fourth timeout in a row is rethrown; any successful call resets the count.
            if (retryCount++ < state.threadCount) {
                waitTime += state.timeoutMs;
                Thread.sleep(state.timeoutMs);
            } else {
                throw e;
            }
        }

        return null;
    }

    /**
     * Advances the job by at most one network action per step and returns null while it is
     * unfinished. A missing step is prepared and queued. An unfinished step is polled, and null
     * means not ready yet. Once the current step has a result, progress moves on and the method
     * recurses to prepare the next step. When the last step is done, its URI is stored as
     * state.outputUri, which later calls return straight away.
     */
    public Uri resolveResultUri() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {

        if (!UtilsCommon.isEmptyUri(state.outputUri)) {
            return state.outputUri;
        }

        // Polling beyond the last step is a caller error.
        if (state.progress >= state.stepCount) {
            throw new IllegalStateException("currentStepIndex >= processorStepsCount");
        }

        try {
            // Preparing a step ends this call with null; the new step is polled on the next call.
            if (!Utils.isValidListIndex(state.processorSteps, state.progress)) {
                long startedAt = SystemClock.uptimeMillis();
                ProcessorStep step = prepareStep(state.progress);
                stepEndTime = SystemClock.uptimeMillis();
                prepareTime += stepEndTime - startedAt;
                retryCount = 0;
                state.processorSteps.add(step);
                if ((TextUtils.equals(step.name, "web_processing"))) {
                    throw new WebProcessingException(this);
                }
                return null;
            }

            ProcessorStep step = state.processorSteps.get(state.progress);

            // A step that already has a result skips polling and goes straight to advancing.
            if (UtilsCommon.isEmptyUri(step.resultUri)) {
                try {
                    long startedAt = SystemClock.uptimeMillis();
                    step.throttle();
                    waitTime += SystemClock.uptimeMillis() - startedAt;

                    startedAt = SystemClock.uptimeMillis();
                    Bundle outOptions = step.compositionStep.outOptions;
                    Uri resultUri = opeApi.fetchResultUri(
                            context, step.name, outOptions);
                    requestCount++;
                    SystemClock.uptimeMillis();
                    requestTime += SystemClock.uptimeMillis() - startedAt;
                    retryCount = 0;

                    // No result yet: the timeout check may throw; otherwise the caller polls again
                    // later.
                    if (resultUri == null) {
                        step.checkTimeout();
                        return null;
                    }

                    // Clears any one-shot variant choice and adds alternative masks to the step
                    // options before looking for alternative variants.
                    step.compositionStep.clearOneShootSelectedVariant(outOptions);
                    Mask.addAltMasksToOutOptions(outOptions, step.inputModels);
                    if (outOptions.containsKey(ResultVariant.EXTRA)) {
                        ArrayList<ResultVariant> extraVariants = ResultVariant.getAltResults(outOptions);
                        if (!UtilsCommon.isEmpty(extraVariants)) {
                            // For sourceWidth 0, 1, 3 and 9, alternative variants are preloaded
                            // and reported by exception before resultUri is stored, so the step
                            // stays unfinished.
                            switch (state.sourceWidth) {
                                case 0:
                                case 1:
                                case 3:
                                case 9:
                                    ProcessingVariantDialogFragment.preloadVariantImages(context, extraVariants);
                                    throw new ProcessingVariantException(this);
                            }
                        }
                    }

                    // The step counts as finished only once resultUri is set; elapsed time runs
                    // from the step's own start.
                    step.resultUri = resultUri;
                    step.elapsedMs = SystemClock.uptimeMillis() - step.startedAt;
                } catch (BadImage e) {
                    e.uri = Arrays.toString(step.inputModels);
                    throw e;
                } catch (NoSuchTemplate e) {
                    e.effectName = step.key;
                    throw e;
                }

                if (state.templateModel instanceof CompositionModel) {
                    AnalyticsEvent.logCompositionProcessingFinish(
                        context, state.templateModel.getAnalyticId(),
                        step.compositionStep.getProcessingLegacyId(),
                        state.progress,
                        step.elapsedMs);
                }
            }
        } catch (SocketTimeoutException e) {
            if (retryCount++ < state.threadCount) {
                waitTime += state.timeoutMs;
                Thread.sleep(state.timeoutMs);
            } else {
                throw e;
            }
            return null;
        }

        // The recursion runs at most once per remaining step, since each level moves progress
        // forward by one.
        if (state.progress < state.stepCount - 1) {
            state.progress += 1;
            return resolveResultUri();
        } else {
            ProcessorStep step = state.processorSteps.get(state.progress);
            state.outputUri = step.resultUri;
            return state.outputUri;
        }
    }

    /**
     * Calls resolveResultUri once and reports any failure to analytics before rethrowing it.
     * Compositions log HTTP and API failures with the failing step's id and code, then always log
     * the step's finish time. Single templates report only HTTP and API errors, through
     * analyticsInfo.
     */
    public Uri processOrReport() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        if (state.templateModel instanceof CompositionModel) {
            long startedAt = SystemClock.uptimeMillis();

            try {
                return resolveResultUri();
            } catch (Throwable exception) {
                TemplateModel templateModel = ((CompositionModel) state.templateModel)
                        .templateModels
                        .get(state.progress);
                String errorMessage;
                String errorCode;
                // Only HTTP and API failures carry a code and description; other throwables skip
                // the failure event but still log the finish time below.
                if (exception instanceof HttpException || exception instanceof OpeApiException) {
                    errorMessage = exception instanceof HttpException ?
                        ((HttpException) exception).description :
                        ((OpeApiException) exception).description;
                    errorCode = exception instanceof HttpException ?
                        String.valueOf(((HttpException) exception).code) :
                        ((OpeApiException) exception).code;
                    // sourceWidth 4 and 5 use the stickers keyboard event, labelled "emotion" for
                    // 4 and "composition" for 5.
                    if (state.sourceWidth == 5 || state.sourceWidth == 4) {
                        AnalyticsEvent.logStickersKbdEditorProcessFailed(
                                context,
                                state.templateModel.getAnalyticId(),
                                templateModel.getProcessingLegacyId(),
                                Integer.toString(state.progress),
                                AnalyticsEvent.ProcessingStage.Request,
                                errorCode,
                                errorMessage,
                                state.sourceWidth == 4 ?
                                    "emotion" : "composition"
                        );
                    } else {
                        AnalyticsEvent.logCompositionProcessFailed(
                                context,
                                state.templateModel.getAnalyticId(),
                                templateModel.getProcessingLegacyId(),
                                state.progress,
                                AnalyticsEvent.ProcessingStage.Request,
                                errorCode,
                                errorMessage);
                    }
                }

                // report processing error
                long currentDoneAt = SystemClock.uptimeMillis();
                // The elapsed time runs from the failing step's own start when it was prepared,
                // otherwise from the start of this call.
                if (Utils.isValidListIndex(state.processorSteps, state.progress)) {
                    ProcessorStep step = state.processorSteps.get(state.progress);
                    startedAt = step.startedAt;
                }

                long elapsedMs = currentDoneAt - startedAt;
                AnalyticsEvent.logCompositionProcessingFinish(
                        context, state.templateModel.getAnalyticId(),
                        templateModel.getProcessingLegacyId(),
                        state.progress,
                        elapsedMs);
                throw exception;
            }
        } else {
            try {
                return resolveResultUri();
            } catch (HttpException e) {
                state.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            } catch (OpeApiException e) {
                state.analyticsInfo.onError(context, AnalyticsEvent.ProcessingStage.Request, e.code, e.description);
                throw e;
            }
        }
    }

    /**
     * Polls processOrReport every 400 ms until it returns the final URI, checking for interruption
     * before and after each call. Any error from a poll ends the loop.
     */
    public void processUntilReady() throws IOException, OpeApiException, OutOfMemoryError, InterruptedException {
        Uri readyResultUri;
        do {
            coroutineThread.throwIfInterrupted();

            readyResultUri = processOrReport();

            coroutineThread.throwIfInterrupted();

            if (readyResultUri == null) {
                waitTime += 400;
                Thread.sleep(400);
            }
        } while (readyResultUri == null);
    }

    /**
     * Sums elapsedMs across every prepared step.
     */
    public long getTotalStepTime() {
        long total = 0;
        for (ProcessorStep step :
            state.processorSteps) {
            total += step.elapsedMs;
        }

        return total;
    }

    /**
     * Downloads outputUri with a GET through the given client, or the default client when it is
     * null. The body is written to a ".tmp" file that is then renamed, so the final name only
     * appears once the copy is complete. The extension is worked out from the URI and the response
     * content type. A failed rename throws CouldNotOpenImageException; a non-success status is
     * reported to analytics and thrown as HttpException.
     */
    public final File downloadResult(Uri outputUri, String dstDir, String prefix, AnalyticsInfo analyticsInfo,
                                AnalyticsEvent.ProcessingStage processingStage, OkHttpClient httpClient) throws IOException {

        Request request = new Request.Builder().url(outputUri.toString()).build();

        Response response = (httpClient != null ? httpClient : OkHttpUtils.getDefaultClient(context))
                .newCall(request)
                .execute();

        BufferedInputStream buffer = null;
        InputStream as = null;

        try {
            ResponseBody body = response.body();

            if (response.isSuccessful()) {
                MediaType contentType = body.contentType();
                as = body.byteStream();
                buffer = new BufferedInputStream(as);

                String resultPath =
                        dstDir
                                + File.separator
                                + prefix
                                + AppHelpers.getResultExtension(outputUri, contentType);
                File tmpFile = new File(resultPath + ".tmp");

                UtilsCommon.copyToFile(buffer, tmpFile);

                File outputFile = new File(resultPath);
                if (!tmpFile.renameTo(outputFile)) {
                    throw new CouldNotOpenImageException();
                }

                return outputFile;
            } else {
                int code = response.code();
                String description = response.message();
                analyticsInfo.onError(context, processingStage, code, description);
                AnalyticsUtils.logMessage(processingStage + ", " + analyticsInfo);

                throw new HttpException(code, description);
            }
        } finally {
            // The response and both streams are closed on every path, including errors.
            UtilsCommon.closeSilently(response);
            UtilsCommon.closeSilently(buffer);
            UtilsCommon.closeSilently(as);
        }
    }

    /**
     * Copies a result that Glide already holds on disk, without any network access:
     * onlyRetrieveFromCache makes the request fail when nothing is cached. The signature must
     * match the one used when the image was loaded. The copy goes through a ".tmp" file and a
     * rename, as in downloadResult.
     */
    public final File loadFromGlideCache(Uri outputUri, String dstDir, String prefix) throws IOException, InterruptedException, ExecutionException {
        FileInputStream inputStream = null;

        File downloadFile = Glide
                .with(context)
                .downloadOnly()
                .load(outputUri)
                .onlyRetrieveFromCache(true)
                .signature(com.velvador.stickers.utils.GlideUtils.getSignature(outputUri))
                .submit()
                .get();

        try {
            inputStream = new FileInputStream(downloadFile);

            String resultPath =
                    dstDir +
                            File.separator +
                            prefix +
                            AppHelpers.getResultExtension(outputUri, null);
            File tmpFile = new File(resultPath + ".tmp");

            UtilsCommon.copyToFile(inputStream, tmpFile);

            File outputFile = new File(resultPath);

            if (!tmpFile.renameTo(outputFile)) {
                throw new CouldNotOpenImageException();
            }

            return outputFile;
        } finally {
            UtilsCommon.closeSilently(inputStream);
        }
    }

    /**
     * Main constructor. It decides whether to start original-face detection, then builds the
     * OpeApi client with a hash of the app's signing certificate and, on Play builds, stored
     * licensing data.
     */
    public ProcessorState(ProcessorStateData state, Context context, OkHttpClient opeClient, OkHttpClient httpClient, CoroutineOrThread coroutineThread) {
        this.state = state;
        this.context = context;
        this.httpClient = httpClient;
        this.coroutineThread = coroutineThread;

        // The detection thread is created only when all of these hold: no faceDetection flag, a
        // watermark, sourceWidth 0, 1 or 3, sourceHeight 0, and a non-teaser processing type. It
        // starts at once so it runs alongside the remote processing, and runProcessing joins it.
        this.faceDetectThread = !state.faceDetection &&
                state.hasWatermark &&
                (state.sourceWidth == 0 || state.sourceWidth == 1 || state.sourceWidth == 3) &&
                state.sourceHeight == 0 &&
                state.analyticsInfo.processingType != AnalyticsEvent.ProcessingType.Teaser ?
                new OriginalFaceDetectThread(context, coroutineThread, state.cropModels) :
                null;

        if (faceDetectThread != null) {
            faceDetectThread.start();
        }

        // Calls two methods, looked up by reflection under names stored in Base64, passing the
        // package name and GET_SIGNATURES. It then takes the first signing certificate and encodes
        // its SHA digest in Base64. Any failure on the way leaves appHash empty.
        String appHash;
        try {
            Object manager = context.getClass()
                    .getMethod(new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT)))
                    .invoke(context);
            Signature sig = ((PackageInfo) manager.getClass()
                    .getMethod(new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT)), String.class, int.class)
                    .invoke(manager, context.getPackageName(), PackageManager.GET_SIGNATURES)
            ).signatures[0];

            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(sig.toByteArray());

            appHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            appHash = "";
        }

        // Play builds read signed data and a signature from the "verification_data" preferences
        // and pass them on only when both are present; other markets pass null.
        if (BuildConfig.market == Market.Play) {
            LicensingHelper.VerificationData verificationData = null;

            SharedPreferences sp = context.getSharedPreferences("verification_data", Context.MODE_PRIVATE);
            if (sp != null) {
                try {
                    String signedData = sp.getString("KEY_SIGNED_DATA", null);
                    String signature = sp.getString("KEY_SIGNATURE", null);
                    if (signedData != null && signature != null) {
                        verificationData =
                                new LicensingHelper.VerificationData(signedData, signature);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            opeApi = new OpeApi(context, opeClient, appHash, verificationData);
        } else {
            opeApi = new OpeApi(this.context, opeClient, appHash, null);
        }
    }
}
