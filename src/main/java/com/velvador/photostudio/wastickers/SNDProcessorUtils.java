/*
 * Runs a batch of sticker effects on one input image. It unpacks its options from a Bundle, drops
 * stickers that are unusable or already have images, can run a classifier template to obtain a
 * gender value, and can preprocess the input image. Each remaining sticker then becomes a task on
 * a shared queue drained by a fixed thread pool. Workers step each ProcessorState and put
 * unfinished tasks back on the queue, and they post a sticky SNDProcessingProgressEvent for each
 * success. After every worker has returned, results and errors are gathered and one sticky
 * SNDProcessingStickersEvent is posted. An empty sticker set posts the error form of that event
 * and returns early.
 */
package com.velvador.photostudio.wastickers;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.exceptions.NoSuchTemplate;
import com.velvador.photo.opeapi.exceptions.OpeApiException;
import com.velvador.photo.opeapi.retrofit.RawProcessResult;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.StubModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.WAStickersAnalyticsInfo;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.services.RemoteRecentCheckerService;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.photostudio.wastickers.services.SNDStickersProcessingSplitTask;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class SNDProcessorUtils {
    public static final String TAG = UtilsCommon.getTag(SNDProcessorUtils.class.getSimpleName());

    /**
     * This blocks the calling thread until every worker has ended. When preprocessing applies,
     * imageModels and cropModels are replaced by the single preprocessed image, which every
     * sticker then uses.
     */
    public static void processStickers(OpeProcessor opeProcessor, CoroutineOrThread thread, double sessionId, ImageProcessModel[] imageModels, TemplateModel origin, CropNRotateModel[] cropModels,
                                       int stepCount, int removeGoodBackgroundLevel, Bundle data) throws InterruptedException, OpeApiException, IOException, ExecutionException {
        final Context context = opeProcessor.getContext();
        // --> unpack data
        CompositionModel preProcessingModel = data != null ? (CompositionModel) data.getParcelable("preprocessing_model") : null;
        ProcessorStateData preProcessorStateData = data != null ? (ProcessorStateData) data.getParcelable(ProcessorStateData.TAG) : null;
        WAImage preProcessingImage = data != null ? data.getParcelable("preprocessing_image") : null;
        String classifierResult = data != null ? data.getString("classifier_result") : null;
        String classifierTemplateId = data != null ? data.getString("classifier_template_id") : null;
        // A missing bundle or a missing key both read as false here.
        boolean classifierNonStrict = data != null && data.getBoolean("classifier_non_strict");
        @SuppressWarnings("unchecked")
        final ArrayList<WASticker> input = data != null ? data.<WASticker>getParcelableArrayList("snd_stickers") : null;
        // <-- unpack data
        final SNDStickersModel stickersModel = SNDStickersModel.load(context);
        // SNDStickersModel.load must return non-null, or processing stops with
        // NullPointerException.
        Objects.requireNonNull(stickersModel);
        // This is null when the input is null or empty, and both cases fall through to the
        // empty-set check below.
        final ArrayList<WASticker> stickers = UtilsCommon.isEmpty(input) ? null : new ArrayList<>(input.size());
        if (stickers != null) {
            for (WASticker sticker : input) {
                if (sticker == null) continue;
                // A sticker is kept only if it has a composition model and the stored model has no
                // image for its comboId; for example, when imagesByComboId maps 7 to an image, a
                // sticker with comboId 7 is dropped.
                if ((UtilsCommon.isEmptyMap(stickersModel.imagesByComboId) || stickersModel.imagesByComboId.get(sticker.comboId) == null)
                        && sticker.compositionModel != null) {
                    stickers.add(sticker);
                }
            }
        }
        // This covers missing input and also input whose stickers were all filtered out.
        if (UtilsCommon.isEmpty(stickers)) {
            EventBus.getDefault().postSticky(new SNDProcessingStickersEvent(sessionId, new IllegalStateException("Empty sticker set")));
            return;
        }
        // The classifier runs only when no result was passed in and a template id is given.
        if (classifierResult == null && !TextUtils.isEmpty(classifierTemplateId)) {
            try {
                StubModel classifierStub = new StubModel(900000010, classifierTemplateId);
                final ProcessorState result = new ProcessorState(opeProcessor.getContext(), sessionId,
                        imageModels, null, classifierStub,
                        origin, AnalyticsInfo.create(classifierStub, AnalyticsEvent.ProcessingType.WAStickerTab),
                        cropModels, null, 9, removeGoodBackgroundLevel, false, null, null, true, 0, new CoroutineOrThread());
                RawProcessResult rawProcessResult;
                // poll until the classifier result is available
                while ((rawProcessResult = result.fetchRawResult()) == null) {
                    Thread.sleep(400);
                }
                String textContent = rawProcessResult.mMap.get("gender.value");
                // In non-strict mode any value is accepted, even null. In strict mode only
                // "female" or "male" is kept, so "unknown" becomes null.
                if (classifierNonStrict || "female".equals(textContent) || "male".equals(textContent)) {
                    classifierResult = textContent;
                } else {
                    classifierResult = null;
                }
            } catch (Throwable t) {
                // Any failure leaves classifierResult as it was, which is null, and the batch
                // carries on without it.
                Log.e(OpeProcessor.TAG, "Classifier: process classifierModel failed: " + classifierResult, t);
            }
        }
        if (preProcessingModel != null) {
            final CropNRotateModel cropModel;
            if (preProcessingImage == null) {
                ProcessorState preProcessorState;
                // Saved processor state is restored, so preprocessing picks up from that state
                // rather than building a fresh one.
                if (preProcessorStateData != null) {
                    preProcessorState = new ProcessorState(preProcessorStateData, context, null, null, new CoroutineOrThread());
                } else {
                    preProcessorState = new ProcessorState(opeProcessor.getContext(), sessionId,
                            imageModels, null, preProcessingModel, origin,
                            AnalyticsInfo.create(preProcessingModel, AnalyticsEvent.ProcessingType.WAStickerTab), cropModels, null, 9, removeGoodBackgroundLevel,
                            false, null, null, true, 0, new CoroutineOrThread());
                }
                // Processing is run only after processUntilReady has returned, using the same
                // state object.
                preProcessorState.processUntilReady();
                ProcessingResultEvent result = preProcessorState.runProcessing();
                Uri uri = result.remoteUri;
                // The remote uri is used as both the first and third element of the pair, and the
                // crop rect below covers the whole image in normalised 0..1 coordinates.
                cropModel = new CropNRotateModel(new ImageUriPair(uri, result.localUri, uri, null), new CropNRotateBase(), true, true, null);
                cropModel.cropNRotate.cropRect = new RectF(0, 0, 1f, 1f);
                preProcessingImage = new WAImage(cropModel);
                preProcessingImage.comboId = (int) preProcessingModel.id;
            } else {
                // When the thread is interrupted, the reachability check and upload are skipped,
                // but the crop model is still built from the image as given.
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread is interrupted.");
                } else {
                    final Uri remote = Utils.parseUriOrNull(preProcessingImage.remote);
                    // If the remote copy can no longer be reached, the local cache is uploaded
                    // again and both source and remote are pointed at the new uri.
                    final boolean recent = RemoteRecentCheckerService.isUriReachable(context, OkHttpUtils.getDefaultClient(context), remote, null, AnalyticsEvent.ProcessingStage.Check);
                    if (!recent) {
                        Uri cache = Utils.parseUriOrNull(preProcessingImage.cache);
                        if (cache == null) {
                            // This unchecked exception propagates out of processStickers, so no
                            // final event is posted.
                            throw new IllegalArgumentException("Cache image is null");
                        }
                        preProcessingImage.source = preProcessingImage.remote = CacheAndUpload.uploadFile(context, null, cache, null, AnalyticsEvent.ProcessingStage.Upload_1).uri.toString();
                    }
                }
                cropModel = preProcessingImage.toCropModel();
            }
            imageModels = new ImageProcessModel[] { cropModel.toImageProcessModel() };
            cropModels = new CropNRotateModel[] { cropModel };
        }
        // The pool has 20 threads on high-end devices and 10 otherwise, capped at the sticker
        // count; 3 stickers give 3 threads. The sticker list is non-empty at this point, so there
        // is at least one thread.
        int maxThreads = 1;
        try {
            maxThreads = Utils.isHighEndDevice(context) ? 20 : 10;
        } catch (Throwable t) {
            t.printStackTrace();
            maxThreads = 10;
        }
        maxThreads = Math.min(maxThreads, stickers.size());
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(stickers.size(), maxThreads));
        final ArrayList<Callable<Object>> callables = new ArrayList<>(maxThreads);
        final ArrayList<SNDStickersProcessingSplitTask> tasks = new ArrayList<>(stickers.size());
        final ConcurrentLinkedQueue<SNDStickersProcessingSplitTask> processingQueue = new ConcurrentLinkedQueue<>();
        final HashMap<WASticker, ProcessingResultEvent> results = new HashMap<>();
        final LinkedHashMap<WASticker, Throwable> errors = new LinkedHashMap<>();
        for (int i = 0, size = stickers.size(); i < size; i++) {
            WASticker sticker = stickers.get(i);
            // Skipped stickers get no task, so they appear in neither results nor errors and are
            // not counted in jobsCount.
            if (sticker.isSkip(classifierNonStrict, classifierResult)) {
                continue;
            }
            final int comboId = sticker.comboId;
            final CompositionModel model;
            {
                CompositionModel custom = null;
                // A custom model is chosen by the classifier result; with "female" and a "female"
                // entry in the map, that model replaces the default one.
                if (!UtilsCommon.isEmptyMap(sticker.customCompositionModelMap) && !TextUtils.isEmpty(classifierResult)) {
                    custom = sticker.customCompositionModelMap.get(classifierResult);
                }
                model = custom != null ? custom : sticker.compositionModel;
            }
            final SNDStickersProcessingSplitTask task = new SNDStickersProcessingSplitTask(sticker);
            tasks.add(task);
            processingQueue.add(task);
            // A sticker with no model is still queued, carrying a NoSuchTemplate error set before
            // any processing.
            if (model == null) {
                final String errorMessage = "Combo not found " + comboId;
                task.error = new NoSuchTemplate(errorMessage);
            } else {
                task.processorState = new ProcessorState(opeProcessor.getContext(), sessionId,
                        imageModels, null, model, origin,
                        new WAStickersAnalyticsInfo(model.legacyId, null, AnalyticsEvent.ProcessingType.WAStickerTab), cropModels, null, stepCount, removeGoodBackgroundLevel,
                        false, null, null, true, 0, new CoroutineOrThread());
            }
        }
        final int jobsCount = tasks.size();
        final AtomicInteger done = new AtomicInteger(0);
        // Each callable is a worker that loops over the shared queue until it finds the queue
        // empty or the batch is cancelled.
        for (int i = 0; i < maxThreads; i++) {
            callables.add(new Callable<Object>() {
                public Object call() throws Exception {
                    do {
                        final SNDStickersProcessingSplitTask task = processingQueue.poll();
                        // A worker exits as soon as it sees the queue empty, even while another
                        // worker holds a task it may still put back.
                        if (task == null) return null;
                        final WASticker key = task.key;
                        // After a cancel, the task just polled is not put back, and the code after
                        // the loop stops the pool.
                        if (thread.isCancelled()) break;
                        if (!task.isFinished()) {
                            if (task.processorState != null) {
                                try {
                                    // runProcessing is called only when processOrReport returns
                                    // a non-empty uri.
                                    final Uri status = task.processorState.processOrReport();
                                    if (!UtilsCommon.isEmptyUri(status)) {
                                        task.result = task.processorState.runProcessing();
                                        AnalyticsEvent.logStickerEffectApply(task.processorState.context, true, task.comboId);
                                    }
                                } catch (Throwable t) {
                                    task.error = t;
                                    AnalyticsEvent.logStickerEffectApply(task.processorState.context, false, task.comboId);
                                }
                            }
                        }
                        // Unfinished tasks go to the tail of the queue, so workers rotate through
                        // all pending tasks instead of waiting on one.
                        if (!task.isFinished()) {
                            // not ready yet: put it back to be polled again
                            processingQueue.offer(task);
                        } else {
                            // done counts every finished task, failed ones included, but events
                            // are posted only for successes. With 5 jobs where the second to
                            // finish fails, events show done values 1, 3, 4, 5.
                            int result = done.incrementAndGet();
                            if (task.hasResult()) {
                                EventBus.getDefault().postSticky(new SNDProcessingProgressEvent(sessionId, key, task.result, result, jobsCount));
                            }
                        }
                    } while (true);
                    // Reached only after a cancel. shutdownNow interrupts the other workers, and
                    // invokeAll captures this exception in the worker's Future instead of
                    // rethrowing it.
                    executor.shutdownNow();
                    throw new InterruptedException();
                }
            });
        }
        try {
            // invokeAll returns only once every callable has completed or thrown.
            executor.invokeAll(callables);
        } catch (InterruptedException e) {
            // If the calling thread is interrupted, the workers are stopped before the
            // interruption is passed on.
            executor.shutdownNow();
            throw e;
        }
        // Each task ends up in exactly one map: in results if it has a result, otherwise in errors
        // with its error field as it stands.
        for (SNDStickersProcessingSplitTask task : tasks) {
            if (task.hasResult()) {
                results.put(task.key, (ProcessingResultEvent) task.result);
            } else {
                errors.put(task.key, (Throwable) task.error);
            }
        }
        // The original input list is passed here, not the filtered stickers list.
        EventBus.getDefault().postSticky(new SNDProcessingStickersEvent(sessionId, input, results, errors, preProcessingImage, classifierResult));
        // Called after posting; by now every callable has returned, so the pool threads are idle.
        executor.shutdown();
    }
}
