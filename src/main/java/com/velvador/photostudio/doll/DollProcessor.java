/*
 * Static helpers that turn doll style settings into processing work and run it. The collect
 * methods pick the combo ids a screen needs and drop the ones already in the results map. The
 * create methods pair each style or variant with whatever result that map holds, so both must use
 * the same id rule. processTemplateCombos builds process models from the cropped photos once, then
 * hands them to processCombos, which runs one split task per combo and writes results into the
 * caller's map keyed by combo id. processLayout chains two passes: a doll result becomes the input
 * photo for a layout combo.
 */
package com.velvador.photostudio.doll;

import android.content.Context;
import android.graphics.RectF;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.loaders.FeedLoader;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.processing.ImageProcessModelProvider;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.services.processing.TemplateProcessingSplitTask;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DollComboCallable;
import unnamed.DollReadyCallback;

public class DollProcessor {
    private static final String TAG = UtilsCommon.createTag(DollProcessor.class.getSimpleName());

    /**
     * Picks one combo id per style from the variant selected for that style. The set drops
     * duplicates when styles share a combo, and ids already present in processingResults are
     * removed, so an empty set means everything is ready. Example: styles A and B give result
     * combo 10 for A and preview combo 11 for B; if 11 is already processed, the method returns
     * {10}.
     */
    public static Set<Integer> collectComboIds(List<Settings.Doll.Style> styles, Map<Integer, Integer> selectedVariants, Map<Integer, ProcessingResultEvent> processingResults) {
        Set<Integer> result = new HashSet<>(styles.size());
        boolean first = true;
        for (Settings.Doll.Style style: styles) {
            Settings.Doll.StyleVariant variant = style.getVariant(selectedVariants.get(style.id));
            // The first style takes its result combo, the others their preview combos
            result.add(first ? variant.resultComboId : variant.previewComboId);
            first = false;
        }
        return removeResolvedCombos(result, processingResults);
    }

    /**
     * Builds one entry per style in list order, using the same result-then-preview rule as
     * collectComboIds so the looked-up keys match what was processed. An entry's processing result
     * stays null while its combo is still unprocessed.
     */
    public static ArrayList<DollStyleResources> createStyleResources(List<Settings.Doll.Style> styles, Map<Integer, Integer> selectedVariants, Map<Integer, ProcessingResultEvent> processingResults) {
        ArrayList<DollStyleResources> styleResourcesList = new ArrayList<>();
        boolean first = true;
        for (Settings.Doll.Style style: styles) {
            Settings.Doll.StyleVariant variant = style.getVariant(selectedVariants.get(style.id));
            ProcessingResultEvent processingResult = processingResults.get(first ? variant.resultComboId : variant.previewComboId);
            styleResourcesList.add(new DollStyleResources(null, processingResult, style, variant));
            first = false;
        }
        return styleResourcesList;
    }

    /**
     * Gathers the preview combo of every variant of one style, minus those already in
     * processingResults.
     */
    public static Set<Integer> collectPreviewComboIds(Settings.Doll.Style style, Map<Integer, ProcessingResultEvent> processingResults) {
        List<Settings.Doll.StyleVariant> variants = style.variants;
        Set<Integer> result = new HashSet<>(variants.size());
        for (Settings.Doll.StyleVariant variant: variants) {
            result.add(variant.previewComboId);
        }
        return removeResolvedCombos(result, processingResults);
    }

    /**
     * Builds one entry per variant, keyed by its preview combo to mirror collectPreviewComboIds;
     * the order follows style.variants.
     */
    public static ArrayList<DollStyleResources> createVariantResources(Settings.Doll.Style style, Map<Integer, ProcessingResultEvent> processingResults) {
        List<Settings.Doll.StyleVariant> variants = style.variants;
        ArrayList<DollStyleResources> styleResourcesList = new ArrayList<>();
        for (Settings.Doll.StyleVariant variant: variants) {
            ProcessingResultEvent processingResult = processingResults.get(variant.previewComboId);
            styleResourcesList.add(new DollStyleResources(null, processingResult, style, variant));
        }
        return styleResourcesList;
    }

    public static Map<Integer, ProcessingResultEvent> processTemplateCombos(
            Context context,
            CropNRotateModel[] croppedModels,
            Set<Integer> comboIds,
            Map<Integer, ProcessingResultEvent> dest,
            OnReadyCallback callback
    ) throws Throwable {
        // With no combo ids nothing is processed, and a new empty map is returned while dest is
        // left untouched.
        if (UtilsCommon.isEmpty(comboIds)) {
            return new HashMap<>();
        }
        ImageProcessModelProvider modelProvider = new ImageProcessModelProvider(context, new CoroutineOrThread());
        double sessionId = BaseEvent.nextRandom();
        TemplateModel templateModel = DollActivity.defaultTemplate;
        // Input photos are prepared once against the default doll template, so every combo in this
        // call shares the same process models.
        ImageProcessModel[] processModels = modelProvider.processImages(
                sessionId, templateModel,
                croppedModels,
                AnalyticsInfo.create(templateModel, AnalyticsEvent.ProcessingType.Template),
                7
        );
        processCombos(context, croppedModels, processModels, null, comboIds, dest, callback);
        return dest;
    }

    /**
     * Runs each requested combo and stores its result in dest under the task's template id. All
     * tasks share one session id. The method returns only after every task has stopped, then
     * throws the stored error of the first task, in tasks order, that has no result, so dest may
     * already hold the successful ones when it throws.
     */
    public static void processCombos(
            Context context,
            CropNRotateModel[] croppedModels,
            ImageProcessModel[] processModels, ImageProcessModel[] fallbackModels,
            Set<Integer> comboIds,
            Map<Integer, ProcessingResultEvent> dest,
            OnReadyCallback callback
    ) throws Throwable {

        final double sessionId = BaseEvent.nextRandom();
        // Prepare doll-styles
        ArrayList<CompositionAPI.Doc> comboDocs = new ArrayList<>(comboIds.size());
        Map<Integer, CompositionAPI.Doc> combosMap = Settings.getDollCombos(context);
        for (int id: comboIds) {
            CompositionAPI.Doc doc = combosMap.get(id);
            // Every id must exist in the doll combo settings; an unknown id aborts before any work
            // starts.
            if (doc == null) throw new IllegalStateException("Combo not found " + id);
            comboDocs.add(doc);
        }
        // Template models are joined into the docs before the CompositionModel objects below are
        // built from them.
        FeedLoader.joinTemplateModels(context, new HashMap<>(), comboDocs, true);
        // Process styles
        ArrayList<TemplateProcessingSplitTask> tasks = new ArrayList<>(comboDocs.size());
        List<Callable<Void>> callables = new ArrayList<>(comboDocs.size());
        // The same tasks go into both collections: tasks is kept for the final result check, while
        // the queue is handed to the workers.
        ConcurrentLinkedQueue<TemplateProcessingSplitTask> queue = new ConcurrentLinkedQueue<>();
        for (CompositionAPI.Doc comboDoc: comboDocs) {
            CompositionModel composition = new CompositionModel(context, comboDoc, "doll");
            AnalyticsInfo analyticsInfo = AnalyticsInfo.create(composition, AnalyticsEvent.ProcessingType.Teaser);
            ProcessorState processorState = new ProcessorState(
                    context, sessionId, processModels,
                    fallbackModels, composition, null, analyticsInfo,
                    croppedModels,
                    null, 7,
                    1,
                    false,
                    null,
                    null,
                    false,
                    0L,
                    new CoroutineOrThread()
            );
            TemplateProcessingSplitTask task = new TemplateProcessingSplitTask(composition);
            task.processorState = processorState;
            tasks.add(task);
            queue.add(task);
        }
        // Captured so that interruption of the calling thread can be checked in the single-task
        // loop and passed to each worker callable.
        final Thread currentThread = Thread.currentThread();
        final int size = tasks.size();
        if (size > 1) {
            // Execute multiple tasks
            int concurrency;
            try {
                // Concurrency is 20 on high-end devices and 10 otherwise, and it falls back to 10
                // if the device check throws.
                concurrency = Utils.isHighEndDevice(context) ? 20: 10;
            } catch (Throwable err) {
                err.printStackTrace();
                concurrency = 10;
            }
            // There are never more threads than tasks: 3 combos on a high-end device give 3
            // threads, and 25 give 20.
            int threads = Math.min(concurrency, size);
            ExecutorService executor = Executors.newFixedThreadPool(threads);
            try {
                final AtomicInteger counter = new AtomicInteger(0);
                for (int i = 0; i < threads; i++) {
                    // Each worker gets the shared queue, a shared counter, the total task count,
                    // the result map and the callback, rather than one fixed task.
                    callables.add(new DollComboCallable(queue, currentThread, executor, counter, size, dest, callback));
                }
                // invokeAll blocks until every worker returns, and shutdown in finally releases
                // the pool even if invokeAll throws.
                executor.invokeAll(callables);
            } finally {
                executor.shutdown();
            }
        } else {
            // Execute single task
            TemplateProcessingSplitTask task = tasks.get(0);
            // Steps the single task on the calling thread and checks for interruption between
            // steps, so a cancelled caller stops before the next step.
            while (!task.isFinished()) {
                if (currentThread.isInterrupted()) {
                    throw new InterruptedException();
                }
                task.processState();
            }
            if (task.hasResult()) {
                // The result is keyed by the id of the task's template model; processLayout reads
                // it back by combo id.
                int id = (int) ((TemplateModel) task.key).id;
                dest.put(id, task.result);
                if (callback != null) {
                    ((DollReadyCallback) callback).onReady(id);
                }
            }
        }
        // Check that processing has results
        for (TemplateProcessingSplitTask task: tasks) {
            // This runs after both paths, so a failure in any combo surfaces here as that task's
            // stored error.
            if (!task.hasResult()) {
                throw (Throwable) task.error;
            }
        }
    }

    /**
     * Produces a layout image in two stages. The variant's doll result, computed on demand if
     * dollResults lacks it, becomes the only input photo for the layout combo. Both maps are owned
     * by the caller and are written into.
     */
    public static DollLayoutResources processLayout(
            Context context,
            CropNRotateModel[] croppedModels,
            Settings.Doll.StyleVariant variant, Settings.Doll.Layout layout,
            Map<Integer, ProcessingResultEvent> dollResults,
            Map<Integer, ProcessingResultEvent> layoutResults,
            OnReadyCallback callback
    ) throws Throwable {

        int comboId = layout.resultComboId;
        ProcessingResultEvent processingResult = dollResults.get(variant.resultComboId);
        if (processingResult == null) {
            processTemplateCombos(context, croppedModels,
                    Collections.singleton(variant.resultComboId),
                    dollResults, null);
            processingResult = dollResults.get(variant.resultComboId);
        }
        CropNRotateModel croppedModel = new CropNRotateModel(
                new ImageUriPair(processingResult.remoteUri, null, processingResult.remoteUri, null),
                new CropNRotateBase(), true, true, null
        );
        // A crop rect of 0..1 on both axes keeps the whole doll result as the input image.
        croppedModel.cropNRotate.cropRect = new RectF(0, 0, 1, 1);
        ImageProcessModel[] processModels = new ImageProcessModel[] {
                croppedModel.toImageProcessModel()
        };
        // The first of the original cropped photos is passed as the fallback model.
        ImageProcessModel[] fallbackModels = new ImageProcessModel[] {
                croppedModels[0].toImageProcessModel()
        };
        processCombos(context, new CropNRotateModel[] { croppedModel }, processModels, fallbackModels, Collections.singleton(comboId), layoutResults, null);
        ProcessingResultEvent layoutResult = layoutResults.get(comboId);
        // The result is read back by comboId rather than returned, so a missing entry is turned
        // into an explicit failure here.
        if (layoutResult == null) {
            throw new IllegalStateException("Layout processing failed");
        }
        return new DollLayoutResources(layout, layoutResult);
    }

    /**
     * Mutates the given set in place and returns that same set. An id is dropped whenever
     * processingResults has an entry for it, even one holding a null value.
     */
    public static Set<Integer> removeResolvedCombos(Set<Integer> comboIds, Map<Integer, ProcessingResultEvent> processingResults) {
        Iterator<Integer> iter = comboIds.iterator();
        while (iter.hasNext()) {
            if (processingResults.containsKey(iter.next()))
            iter.remove();
        }
        return comboIds;
    }

    /**
     * Declares no methods; the single-task path of processCombos casts it to DollReadyCallback to
     * report each finished combo id.
     */
    public interface OnReadyCallback {
    }
}
