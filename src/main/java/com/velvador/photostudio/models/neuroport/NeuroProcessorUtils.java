/*
 * Runs up to three image-processing passes for a neuro portrait layout and returns their outputs
 * together. The passes are an optional crop of the input photo, a template applied to the
 * (possibly cropped) original, and a template applied to the incoming result image with the
 * original as a second input. Outputs already held in a previous ProcessingResultPair are reused,
 * so only the missing passes run. Combo documents not embedded in the layout are fetched in one
 * batch REST call before templates are built. A non-draggable layout runs the original pass
 * synchronously and feeds its output into the result pass; otherwise both passes are queued and
 * run in parallel on a fixed thread pool.
 */
package com.velvador.photostudio.models.neuroport;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.loaders.FeedLoader;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.services.processing.TemplateProcessingSplitTask;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.HttpException;
import retrofit2.Response;

import unnamed.SplitTaskRunner;

/**
 * Processes neuro portrait layouts
 */
public class NeuroProcessorUtils
{
    public static final int DEFAULT_MODE = 0;
    private static final String TAG = UtilsCommon.getTag(NeuroProcessorUtils.class.getSimpleName());

    /**
     * Needs at least one of an original combo id, a result combo id or crop-original in settings,
     * else throws IllegalArgumentException. prev may be null. Each field of the returned pair
     * comes from prev, from the crop pass, or from a pass run on the thread pool; a synchronous
     * original pass only passes its output URI on to the result pass. Throws HttpException when
     * the batch fetch fails, and rethrows any error recorded by a pooled pass.
     */
    public static ProcessingResultPair process(
            Context context,
            NeuroLayout settings,
            CropNRotateModel model,
            int mode,
            ProcessingResultEvent result,
            ProcessingResultPair prev
    )
            throws Throwable
    {
        if (!settings.hasOriginalComboId() && !settings.hasResultComboId() && !settings.hasCropOriginal()) {
            throw new IllegalArgumentException("No ComboId");
        }
        // The crop effect is looked up only when the layout asks for a cropped original, and mode
        // selects which effect is returned.
        Effect effect = settings.hasCropOriginal() ? Settings.getNeuroPortraitOriginalCropEffect(context, mode) : null;
        if (settings.hasCropOriginal() && effect == null) {
            throw new IllegalArgumentException("No OriginalCropEffect");
        }
        // One random value is shared by every ProcessorState built below, so all passes of this
        // call receive the same value.
        double random = BaseEvent.nextRandom();

        ProcessingResultEvent croppedOriginal = null;
        ProcessingResultEvent originalResult = null;
        ProcessingResultEvent resultResult = null;

        // Cached outputs from prev make the matching passes below skip, since each pass checks its
        // own field for null.
        if (prev != null) {
            resultResult = prev.result;
            originalResult = prev.original;
            croppedOriginal = prev.croppedOriginal;
        }

        HashMap altMasks = model.altMasks;
        HashMap masks = null;
        // Masks go to the result pass only when the incoming result event passes the version
        // check; altMasks is kept separately and may be dropped later.
        if (EditableMask.checkVersion(result)) {
            masks = altMasks;
        }

        // The crop pass runs on the calling thread, and only when an effect exists and no cropped
        // output was cached.
        if ((effect != null) && (croppedOriginal == null)) {
            TemplateModel template = new TemplateModel(context, effect);
            AnalyticsInfo target = AnalyticsInfo.create(
                    template,
                    AnalyticsEvent.ProcessingType.getPostprocessingType(template)
            );
            ProcessorState state = new ProcessorState(
                    context,
                    random,
                    new ImageProcessModel[]{
                            model.toImageProcessModel()
                    },
                    null,
                    template,
                    null,
                    target,
                    new CropNRotateModel[]{
                            model
                    },
                    null,
                    1,
                    0,
                    false,
                    null,
                    null,
                    false,
                    0,
                    new CoroutineOrThread()
            );
            state.processUntilReady();
            // Called after processUntilReady; the returned event becomes the cropped original.
            croppedOriginal = state.runProcessing();
        }

        CropNRotateModel original = model;
        if (croppedOriginal != null) {
            // Masks are dropped when the cropped event fails the version check, so the rebuilt
            // model carries none.
            if (!EditableMask.checkVersion(croppedOriginal)) {
                altMasks = null;
            }
            // The original is rebuilt around the cropped image's remote URI with a full 0..1 crop
            // rectangle, so the cropped image is used whole rather than cropped again.
            original = new CropNRotateModel(
                    new ImageUriPair(croppedOriginal.remoteUri, null, croppedOriginal.remoteUri, null),
                    new CropNRotateBase(),
                    true,
                    true,
                    altMasks
            );
            original.cropNRotate.cropRect = new RectF(
                    0f,
                    0f,
                    1f,
                    1f
            );
        }

        // Capacity two because at most the original and result combos are needed; embedded docs go
        // straight into combosToQuery, and bare ids are collected for fetching.
        ArrayList<CompositionAPI.Doc> combosToQuery = new ArrayList<CompositionAPI.Doc>(2);
        ArrayList<Integer> comboIdsToQuery = new ArrayList<Integer>(0);

        // An embedded doc is preferred over a lookup by id, and nothing is queued when the
        // original output was cached.
        if (settings.hasOriginalComboId() && originalResult == null) {
            if (settings.originalCombo != null) {
                combosToQuery.add(settings.originalCombo);
            } else {
                //noinspection UnnecessaryBoxing
                comboIdsToQuery.add(Integer.valueOf(settings.originalComboId));
            }
        }
        if (settings.hasResultComboId() && resultResult == null) {
            if (settings.resultCombo != null) {
                combosToQuery.add(settings.resultCombo);
            } else {
                //noinspection UnnecessaryBoxing
                comboIdsToQuery.add(Integer.valueOf(settings.resultComboId));
            }
        }
        // All missing ids go in one request joined by commas, so ids 12 and 34 are sent as
        // "12,34"; a non-success response throws HttpException.
        if (!UtilsCommon.isEmpty(comboIdsToQuery)) {
            Response<List<CompositionAPI.Doc>> response = RestClient
                    .getClient(context)
                    .batchDocForceProd(TextUtils.join(",", comboIdsToQuery))
                    .execute();
            if (response.isSuccessful()) {
                combosToQuery.addAll(response.body());
            } else throw new HttpException(response);
        }

        // join templates
        FeedLoader.joinTemplateModels(context, new HashMap<>(), combosToQuery, true);
        TemplateModel templateOriginal = null;
        TemplateModel templateResult = null;
        // Docs are matched by id; the continue means that if both ids are equal, one doc becomes
        // only the original template and the result template stays null.
        for (CompositionAPI.Doc combo : combosToQuery) {
            TemplateModel template = new CompositionModel(context, combo, "neuro_portraits");
            if (combo.id == settings.originalComboId) {
                templateOriginal = template;
                continue;
            }
            if (combo.id == settings.resultComboId) {
                templateResult = template;
            }
        }

        // sanity check
        if (settings.hasOriginalComboId() && (templateOriginal == null) && (originalResult == null)) {
            throw new IllegalArgumentException("Combo not found " + settings.originalComboId);
        }
        // A combo absent from both embedded and fetched docs is an error only when no cached
        // output exists for that pass.
        if (settings.hasResultComboId() && (templateResult == null) && (resultResult == null)) {
            throw new IllegalArgumentException("Combo not found " + settings.resultComboId);
        }

        // A cached original output supplies the URI used below to rebuild the original for a
        // non-draggable layout.
        Uri originalImageUri = null;
        if (originalResult != null) {
            originalImageUri = originalResult.remoteUri;
        }

        // xorBoxes keeps insertion order for reading results afterwards, while xorQueue is the
        // concurrent queue the runners take work from.
        ArrayList<SplitTaskRunner> tasks = new ArrayList<SplitTaskRunner>(2);
        ArrayList<TemplateProcessingSplitTask> xorBoxes = new ArrayList<TemplateProcessingSplitTask>(2);
        ConcurrentLinkedQueue<TemplateProcessingSplitTask> xorQueue = new ConcurrentLinkedQueue<TemplateProcessingSplitTask>();

        if (templateOriginal != null) {
            AnalyticsInfo target = AnalyticsInfo.create(
                    templateOriginal,
                    AnalyticsEvent.ProcessingType.getPostprocessingType(templateOriginal)
            );
            ProcessorState state = new ProcessorState(
                    context,
                    random,
                    new ImageProcessModel[]{
                            original.toImageProcessModel()
                    },
                    null,
                    templateOriginal,
                    null,
                    target,
                    new CropNRotateModel[]{
                            original
                    },
                    null,
                    1,
                    0,
                    false,
                    null,
                    null,
                    false,
                    0,
                    new CoroutineOrThread()
            );
            // A non-draggable layout processes the original now, so its output URI can become the
            // result pass's second input; masks are dropped if the template version fails the
            // check.
            if (!settings.isDraggable()) {
                if (!EditableMask.checkVersion(templateOriginal.version)) {
                    altMasks = null;
                }
                // run right away
                state.processUntilReady();
                originalImageUri = state.state.outputUri;
            } else {
                // A draggable layout queues the original pass to run alongside the result pass,
                // which then takes the unprocessed (or cropped) original as input.
                TemplateProcessingSplitTask xorBox = new TemplateProcessingSplitTask(templateOriginal);
                xorBox.processorState = state;
                xorBoxes.add(xorBox);
                xorQueue.add(xorBox);
            }
        }

        // Only for a non-draggable layout, the original is rebuilt from the processed or cached
        // output URI with a full 0..1 crop.
        if (!settings.isDraggable() && (originalImageUri != null)) {
            original = new CropNRotateModel(
                    new ImageUriPair(originalImageUri, null, originalImageUri, null),
                    new CropNRotateBase(),
                    true,
                    true,
                    altMasks
            );
            original.cropNRotate.cropRect = new RectF(
                    0f,
                    0f,
                    1f,
                    1f
            );
        }

        if (templateResult != null) {
            AnalyticsInfo target = AnalyticsInfo.create(
                    templateResult,
                    AnalyticsEvent.ProcessingType.getPostprocessingType(templateResult)
            );
            // The incoming result image is wrapped with both its remote and local URIs, carrying
            // masks only if its version passed the earlier check.
            CropNRotateModel resultCropNRotate = new CropNRotateModel(
                    new ImageUriPair(result.remoteUri, result.localUri, result.remoteUri, null),
                    new CropNRotateBase(),
                    true,
                    true,
                    masks
            );
            resultCropNRotate.cropNRotate.cropRect = new RectF(
                    0f,
                    0f,
                    1f,
                    1f
            );
            // Two inputs in fixed order: the result image first, the original second.
            ProcessorState state = new ProcessorState(
                    context,
                    random,
                    new ImageProcessModel[]{
                            resultCropNRotate.toImageProcessModel(),
                            original.toImageProcessModel()
                    },
                    null,
                    templateResult,
                    null,
                    target,
                    new CropNRotateModel[]{
                            resultCropNRotate,
                            original
                    },
                    null,
                    1,
                    0,
                    false,
                    null,
                    null,
                    false,
                    0,
                    new CoroutineOrThread()
            );
            TemplateProcessingSplitTask xorBox = new TemplateProcessingSplitTask(templateResult);
            xorBoxes.add(xorBox);
            xorBox.processorState = state;
            xorQueue.add(xorBox);
        }

        // The pool is sized to the queue, one or two threads, with one runner per thread sharing
        // the queue, the calling thread, the pool, a shared counter and the total task count.
        if (xorQueue.size() > 0) {
            int threadCount = xorQueue.size();
            ExecutorService processorService = Executors.newFixedThreadPool(threadCount);
            Thread mainThread = Thread.currentThread();
            try {
                final int n = xorBoxes.size();
                AtomicInteger actualN = new AtomicInteger(0);
                for (int i = 0; i < threadCount; i ++) {
                    tasks.add(
                            new SplitTaskRunner(
                                    xorQueue,
                                    mainThread,
                                    processorService,
                                    actualN,
                                    n
                            )
                    );
                }
                // invokeAll blocks until every runner finishes.
                processorService.invokeAll(tasks);
                // Boxes are checked in insertion order, original before result, so the first box
                // without a result has its error thrown and later results are discarded.
                for (TemplateProcessingSplitTask xorBox : xorBoxes) {
                    if (!xorBox.hasResult()) {
                        throw (Throwable) xorBox.error;
                    }
                    ProcessingResultEvent d = (ProcessingResultEvent) xorBox.result;
                    Object k = xorBox.key;
                    // Keys are compared by identity against the two template objects given to the
                    // boxes.
                    if (k == templateResult) {
                        resultResult = d;
                    } else if (k == templateOriginal) {
                        originalResult = d;
                    }
                }
            } finally {
                // Shutdown in finally releases the pool threads even when a pass error is
                // rethrown.
                processorService.shutdown();
            }
        }

        return new ProcessingResultPair(croppedOriginal, originalResult, resultResult);
    }
}
