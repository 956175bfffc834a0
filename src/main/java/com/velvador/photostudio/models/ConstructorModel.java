/*
 * Models an editable chain of image-processing steps built on one original photo. It keeps an
 * ordered list of steps and, beside it, a list of per-step containers that each hold either a
 * processing result or an error, where position i belongs to step i. Every edit (add, edit,
 * delete, move, hide) changes the steps, then drops the results from the first affected position
 * onward, and usually re-runs normalizeStepsContent so the first visible step's first content
 * stays locked. addResult and setError append at the end of the result list, so results grow in
 * step order while getLastActiveIndex, getNextProcessingIndex and getPreviousResultEvent read that
 * list back and skip hidden steps and face-detection errors. The state travels through a Parcel,
 * and writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.exceptions.OpeApiException;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ConstructorProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.services.FaceFinderService;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.Arrays;

/**
 * As a TemplateModel subclass it passes the template fields through super, while its id, title and
 * legacy id are fixed by the variant constructor.
 */
public class ConstructorModel extends TemplateModel {
    /**
     * Joined with variantIndex in getCroppedSourceFilename, so each variant writes its cropped
     * original to its own cache file.
     */
    private static final String CROPPED_SOURCE_FILE_PREFIX = "pp_constructor_cropped_source_";
    private static final String LEGACY_ID = "constructor_legacy_id";
    public static final String EXTRA_CROPPED_ORIGINAL = "cropped_original";
    /**
     * Sentinel for "no step": getLastActiveIndex and getNextProcessingIndex can return it, and
     * currentlyProcessingIndex holds it while nothing is being processed.
     */
    public static final int NO_INDEX = -1;

    /**
     * Selects which variant this chain belongs to and feeds both getCroppedSourceFilename and
     * getResultFilePrefix, so file names from different variants do not clash.
     */
    private final int variantIndex;
    /**
     * Order is chain order: a step's processing input comes from the results before it, which is
     * why any change at position p clears results from p onward.
     */
    private final ArrayList<ConstructorStep> steps;
    /**
     * Counter bumped by addStep, editStep and setCurrentlyProcessing; it gives each new
     * ConstructorStep a unique id and makes getResultFilePrefix change between processing runs.
     */
    private int incrementalStepId;
    private ArrayList<Bundle> textModels;
    /**
     * Entry i holds the result or error for step i; it may be shorter than steps (not yet
     * processed) and is truncated by clearResultsFrom whenever step i or an earlier one changes.
     */
    private final ArrayList<ConstructorProcessingEventContainer> resultEvents;
    /**
     * Only element 0 is read as the original image by the getters below.
     */
    private CropNRotateModel[] originalModels;
    private Uri croppedOriginal; // cropped copy of the original image
    private int originalFaceFound;
    /**
     * Built in setCropNRotateModel from the source uri plus crop rectangle, flip and rotation, so
     * the crop applied to the original can be reported as one string.
     */
    private String croppedTrackingResult;

    /**
     * Stored and returned for analytics callers; nothing in this class changes it apart from its
     * setter.
     */
    private int analyticsActiveIndex;
    // data for sharing the result
    private boolean mWatermarkRemoved;
    /**
     * These share fields are set together by setShareData and, for the composition pair, by the
     * composition-rebuilding constructor.
     */
    private Uri mDownloadedUri;
    private CompositionModel mCreatedComposition;
    private Bundle mCreatedCompositionCollageBundle;

    public ConstructorModel(int variantIndex) {
        this(variantIndex, null);
    }
    /**
     * Starts an empty chain with no steps and no results; the id, JSON title and LEGACY_ID make
     * every constructor model share the same template identity.
     */
    public ConstructorModel(int variantIndex, String[] iws) {
        super(900000002L, "{\"en\": \"Constructor\"}", false, 1, StubModel.DEFAULT_ASP, false,
                false, "", LEGACY_ID, 0, 0, false, null, 1, iws, null, 1f, null, 1f, null, null, 1f,
                null, false, TemplateFlags.EMPTY_FLAGS, null);
        this.variantIndex = variantIndex;
        steps = new ArrayList<>();
        textModels = null;
        resultEvents = new ArrayList<>();
        incrementalStepId = 0;
    }


    /**
     * Full copy used to hand the model around: the step and result lists are new ArrayList objects
     * but hold the same ConstructorStep and container objects, so changing a step through one
     * model is visible through the other.
     */
    public ConstructorModel(ConstructorModel external) {
        super(external.id, external.title, external.faceDetection, external.maxPhotos, external.aspects,
                external.animated, false, external.preview, external.legacyId, external.apiType,
                external.resultType, external.isNew, external.tutorial, external.version, external.iws,
                external.originalUrl, external.originalAspect, external.resultUrl, external.resultAspect,
                external.resultPreviewVideoUrl, external.thumbnailUrl, external.thumbnailAspect,
                external.processingUrl, external.isWebTabDefault, external.flags, external.extraParams
        );
        variantIndex = external.variantIndex;
        incrementalStepId = external.incrementalStepId;
        currentlyProcessingIndex = external.currentlyProcessingIndex;
        steps = new ArrayList<>(external.steps);
        textModels = UtilsCommon.isEmpty(external.textModels) ? null : new ArrayList<>(external.textModels);
        resultEvents = new ArrayList<>(external.resultEvents);
        // Arrays.copyOf copies the array only; the CropNRotateModel elements are shared with the
        // source model.
        originalModels = external.originalModels != null ? Arrays.copyOf(external.originalModels, external.originalModels.length, CropNRotateModel[].class) : null;
        croppedOriginal = external.croppedOriginal;
        croppedTrackingResult = external.croppedTrackingResult;
        originalFaceFound = external.originalFaceFound;
        analyticsActiveIndex = external.analyticsActiveIndex;
        mWatermarkRemoved = external.mWatermarkRemoved;
        mDownloadedUri = external.mDownloadedUri;
        mCreatedComposition = external.mCreatedComposition;
        mCreatedCompositionCollageBundle = external.mCreatedCompositionCollageBundle;
    }

    // copies the steps for another variant, without results
    public ConstructorModel(ConstructorModel external, int variant) {
        super(external.id, external.title, external.faceDetection, external.maxPhotos, external.aspects,
                external.animated, false, external.preview, external.legacyId, external.apiType,
                external.resultType, external.isNew, external.tutorial, external.version, external.iws,
                external.originalUrl, external.originalAspect, external.resultUrl, external.resultAspect,
                external.resultPreviewVideoUrl, external.thumbnailUrl, external.thumbnailAspect,
                external.processingUrl, external.isWebTabDefault, external.flags, external.extraParams
        );
        // Unlike the full copy, results, the share data and the original models are not carried
        // over, and processing is reset to NO_INDEX.
        variantIndex = variant;
        incrementalStepId = 0;
        currentlyProcessingIndex = NO_INDEX;
        steps = new ArrayList<>(external.steps);
        textModels = UtilsCommon.isEmpty(external.textModels) ? null : new ArrayList<>(external.textModels);
        resultEvents = new ArrayList<>();
        // Restarts the id counter above every existing step id so new steps do not reuse one; for
        // example steps with uniqueId 3 and 7 leave incrementalStepId at 8.
        for (ConstructorStep item : steps) {
            incrementalStepId = Math.max(incrementalStepId, item.uniqueId + 1);
        }
    }


    /**
     * ClassLoaderCreator lets nested parcelables be read with the caller's loader, and it falls
     * back to this class's own loader when given null.
     */
    @SuppressWarnings("unchecked")
    public static final Parcelable.ClassLoaderCreator<ConstructorModel> CREATOR = new Parcelable.ClassLoaderCreator<ConstructorModel>() {
        @Override
        public ConstructorModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorModel createFromParcel(Parcel source, ClassLoader loader) {
            return new ConstructorModel(source, loader == null ? ConstructorModel.class.getClassLoader() : loader);
        }

        @Override
        public ConstructorModel[] newArray(int size) {
            return new ConstructorModel[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later read.
     */
    private ConstructorModel(Parcel source, ClassLoader loader) {
        super(source, loader);
        variantIndex = source.readInt();
        incrementalStepId = source.readInt();
        currentlyProcessingIndex = source.readInt();
        steps = (ArrayList<ConstructorStep>) UtilsCommon.readList(source, loader);
        textModels = (ArrayList<Bundle>) UtilsCommon.readList(source, loader);
        resultEvents = (ArrayList<ConstructorProcessingEventContainer>) UtilsCommon.readList(source, loader);
        originalModels = Utils.readParcelableArrayTyped(source, loader, CropNRotateModel[].class);
        // The cropped original travels as a string and is parsed back, so a null Uri survives the
        // round trip as null.
        croppedOriginal = Utils.parseUriOrNull(source.readString());
        croppedTrackingResult = source.readString();
        originalFaceFound = source.readInt();
        analyticsActiveIndex = source.readInt();
        // The boolean is stored as 1 or 0 because it is written with writeInt.
        mWatermarkRemoved = source.readInt() == 1;
        mDownloadedUri = source.readParcelable(loader);
        mCreatedComposition = source.readParcelable(loader);
        mCreatedCompositionCollageBundle = source.readParcelable(loader);
    }
    /**
     * Writes the superclass fields first, then this class's fields in the order the Parcel
     * constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(variantIndex);
        dest.writeInt(incrementalStepId);
        dest.writeInt(currentlyProcessingIndex);
        UtilsCommon.writeList(dest, steps, flags);
        UtilsCommon.writeList(dest, textModels, flags);
        UtilsCommon.writeList(dest, resultEvents, flags);
        dest.writeParcelableArray(originalModels, flags);
        dest.writeString(Utils.uriToString(croppedOriginal));
        dest.writeString(croppedTrackingResult);
        dest.writeInt(originalFaceFound);
        dest.writeInt(analyticsActiveIndex);
        dest.writeInt(mWatermarkRemoved ? 1 : 0);
        dest.writeParcelable(mDownloadedUri, flags);
        dest.writeParcelable(mCreatedComposition, flags);
        dest.writeParcelable(mCreatedCompositionCollageBundle, flags);
    }

    /**
     * For models made by the variant constructor this is the fixed id, giving "900000002".
     */
    @Override
    public String getAnalyticId() {
        return Long.toString(id);
    }

    /**
     * Removes the result containers at index and after it; an index outside the current list
     * leaves it unchanged. For example, with 4 containers and index 1 only container 0 remains. It
     * also clears every step's one-shot variant selection.
     */
    private void clearResultsFrom(int index) {
        if (!Utils.isValidListIndex(resultEvents, index)) return;
        resultEvents.subList(index, resultEvents.size()).clear();
        clearOneShootSelectedVariants();
    }

    /**
     * Cuts the step list at index, dropping that step and all later ones; an invalid index leaves
     * the list untouched.
     */
    private void clearTemplatesFrom(int index) {
        if (!hasStep(index)) return;
        steps.subList(index, steps.size()).clear();
    }

    /**
     * Rebuilds a chain from a finished composition. It crops the first original, copies every
     * input step, and for each step except the last runs processing whose output uri is preset to
     * the remote result uri that the next input step already refers to. The last step reuses
     * finalEvent itself. It throws InterruptedException as soon as the thread reports
     * cancellation.
     */
    public ConstructorModel(
            Context context,
            TemplateModel templateModel,
            ProcessingResultEvent finalEvent,
            Bundle collageBundle,
            CoroutineOrThread thread // checked for cancellation before each step
    ) throws IOException, ExecutionException, InterruptedException, OpeApiException {
        this(0);

        ArrayList<CompositionStep> inSteps = finalEvent.steps;
        final int sizeSteps = inSteps.size();
        final int localMode = finalEvent.mode;
        ArrayList<CompositionStep> resultSteps = new ArrayList<>(sizeSteps);
        // Collects non-result contents of all steps, but only element 0 is used below; with no
        // such content, get(0) throws IndexOutOfBoundsException.
        ArrayList<CropNRotateModel> inContents = new ArrayList<>();
        for (CompositionStep step : finalEvent.steps) {
            for (CropNRotateModel content : step.contents) {
                if (!content.isResult()) {
                    inContents.add(content);
                }
            }
        }

        // create cropped original - first original
        CropNRotateModel firstInContentModel = inContents.get(0);
        // A locked copy of the first original replaces it, so the input CropNRotateModel is not
        // modified.
        CropNRotateModel firstContentModelLocked = new CropNRotateModel(firstInContentModel, false, false);
        firstContentModelLocked.setLocked(true);
        inContents.set(0, firstContentModelLocked);
        // Face detection is off, so the Boolean in the pair is null and only the cropped file uri
        // is used; setCropNRotateModel then also clears any results.
        Pair<Uri, Boolean> croppedPairBool = createCropped(context, firstContentModelLocked, getCroppedSourceFilename(), false);
        setCropNRotateModel(new CropNRotateModel[]{firstContentModelLocked}, croppedPairBool.first, localMode);

        for (int i = 0; i < sizeSteps; ++i) {
            if (thread.isCancelled()) {
                throw new InterruptedException("Not Active");
            }
            Uri result = null;
            CompositionStep curInStep = inSteps.get(i);
            ArrayList<CropNRotateModel> outContents = new ArrayList<>(curInStep.contents.size());
            boolean afterResult = true;
            for (CropNRotateModel content : curInStep.contents) {
                // The third argument is afterResult only for contents that are both fixed and
                // results, and otherwise false; afterResult is true on every pass here, so it
                // equals isFixed() && isResult().
                CropNRotateModel curForAdd = new CropNRotateModel(content, content.isResult(), (!content.isFixed() || !content.isResult()) ? false : afterResult);
                // In the first step, the content whose source uri matches the locked original is
                // locked as well.
                if (i == 0 && curForAdd.uriPair.source.uri.equals(firstContentModelLocked.uriPair.source.uri)) {
                    curForAdd.setLocked(true);
                }
                afterResult = true;
                outContents.add(curForAdd);
            }

            CompositionStep outStep = new CompositionStep(curInStep, outContents);
            outStep.outOptions.putAll(curInStep.outOptions);
            resultSteps.add(outStep);
            // Pre-increment means the first rebuilt step gets id 1, and so on.
            steps.add(new ConstructorStep(outStep, ++incrementalStepId));

            if (i == sizeSteps - 1) {
                result = Uri.EMPTY; // not used when last
            } else {
                // remote uri of this step's result, taken from the next step
                CropNRotateModel crModelResult = inSteps.get(i + 1).getResultContent();
                // A non-last step needs the next input step to expose a result content with a
                // non-empty remote uri; without one the whole rebuild fails with
                // IllegalArgumentException.
                if (crModelResult != null && crModelResult.uriPair.remote != null && !UtilsCommon.isUriEmpty(crModelResult.uriPair.remote.uri)) {
                    result = crModelResult.uriPair.remote.uri;
                } else throw new IllegalArgumentException(i + " step: Bad resultCropNRotateModel");
            }

            // Reference comparison works here because the last step assigns the Uri.EMPTY constant
            // itself.
            if (result != Uri.EMPTY) {
                // Processing of step i gets the input steps before it as originals; the first step
                // gets null.
                ArrayList<CompositionStep> originals = i > 0 ? new ArrayList<>(inSteps.subList(0, i)) : null;
                ProcessorState state = new ProcessorState(
                        context, BaseEvent.nextRandom(), new ImageProcessModel[]{new ImageProcessModel(new SizedImageUri(CropNRotateModel.RESULT_STUB_URI, null), null, null, null, 0, null, false)},
                        null, outStep, this, AnalyticsInfo.create(this, AnalyticsEvent.ProcessingType.Constructor), new CropNRotateModel[]{new CropNRotateModel(new ImageUriPair(CropNRotateModel.RESULT_STUB_URI, null, null, null))}, originals,
                        3, localMode, false, null, null, true,
                        0, thread
                );
                state.state.outputUri = result;
                ProcessingResultEvent processedEvent = state.runProcessing();
                // Each stored result carries a snapshot of resultSteps up to and including this
                // step, so result i lists steps 0..i.
                addResult(new ProcessingResultEvent(processedEvent.sessionId, processedEvent.kind, processedEvent.localUri, processedEvent.remoteUri, processedEvent.trackingInfo, new ArrayList<>(resultSteps), processedEvent.mode));
            } else {
                addResult(new ProcessingResultEvent(finalEvent.sessionId, finalEvent.kind, finalEvent.localUri, finalEvent.remoteUri, finalEvent.trackingInfo, new ArrayList<>(resultSteps), finalEvent.mode));
            }
        }
        // Text models come from the collage bundle; the composition and bundle are kept as share
        // data only when the template is a CompositionModel.
        textModels = CollageView.extractTextModels(collageBundle);
        if (templateModel instanceof CompositionModel) {
            this.mCreatedComposition = (CompositionModel) templateModel;
            this.mCreatedCompositionCollageBundle = collageBundle;
        }
    }

    /**
     * Returns the uri of the cropped image and a face flag that is null unless detectFace is set.
     * An uncropped input with a cache uri is returned as is, without decoding. Otherwise the image
     * is decoded through Glide, cropped, downscaled to fit a square of loadSize, and saved as a
     * JPEG at quality 75 in the cache directory under cropName. The get() call blocks the calling
     * thread.
     */
    public static Pair<Uri, Boolean> createCropped(Context context, CropNRotateModel inModel, String cropName, boolean detectFace) throws IOException, ExecutionException, InterruptedException {
        Uri croppedUri;
        Bitmap bitmap = null;
        if (inModel.cropNRotate.isEmpty() && !UtilsCommon.isUriEmpty(inModel.uriPair.cache)) {
            croppedUri = inModel.uriPair.cache;
        } else {
            // The cache uri, when present, is decoded in place of the source uri.
            Uri cropUri = UtilsCommon.isUriEmpty(inModel.uriPair.cache) ? inModel.uriPair.source.uri : inModel.uriPair.cache;
            BitmapTransformation[] transformations = new BitmapTransformation[]{
                    new Crop(inModel.cropNRotate, true),
                    new GlideUtils.FitCenterOnlyDownscale()
            };
            final int loadSize = SimpleAsyncImageLoader.getImageSize(context);
            RequestBuilder<Bitmap> builder = Glide
                    .with(context)
                    .asBitmap()
                    .load(cropUri)
                    .signature(GlideUtils.getSignature(cropUri))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .downsample(DownsampleStrategy.AT_MOST)
                    .apply(UtilsCommon.getDecodeFormat(context))
                    .transform(transformations);
            bitmap = builder.submit(loadSize, loadSize).get();
            // A file with the same cropName is overwritten, so each variant keeps a single cropped
            // original.
            File f = new File(UtilsCommon.getCacheDir(context), cropName);
            FileOutputStream stream = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            } catch (Throwable throwable){
                AnalyticsUtils.reportException(throwable, context);
                throwable.printStackTrace();
                throw throwable;
            } finally {
                UtilsCommon.closeSilently(stream);
            }
            croppedUri = Uri.fromFile(f);
            // This request is submitted without waiting on it, and its signature comes from the
            // new file uri.
            if (!bitmap.isRecycled()) {
                // loads the saved crop through Glide so it is cached
                RequestBuilder<Bitmap> cacheBuilder = Glide
                        .with(context)
                        .asBitmap()
                        .load(croppedUri)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .apply(UtilsCommon.getDecodeFormat(context))
                        .diskCacheStrategy(SimpleAsyncImageLoader.diskCacheStrategy)
                        .skipMemoryCache(false);
                cacheBuilder = cacheBuilder.transform(new GlideUtils.FitCenterOnlyDownscale());
                cacheBuilder = cacheBuilder.signature(GlideUtils.getSignature(croppedUri));
                cacheBuilder.submit(loadSize, loadSize);
            }
        }
        Boolean isFaceFound = null;
        if (detectFace) {
            Log.i(TAG, "createCropped: cropped original ready, start face detector");
            try {
                // A freshly cropped bitmap is checked directly; when the cache uri was reused,
                // detection decodes that uri with the crop parameters instead.
                isFaceFound = bitmap != null ?
                        FaceFinderService.hasFaceInBitmap(context, bitmap) :
                        FaceFinderService.hasFaceInUri(context, croppedUri, inModel.cropNRotate);
                Log.i(TAG, "createCropped: face detector finished - faceFound=" + isFaceFound);
            } catch (Throwable throwable) {
                Log.e(TAG, "createCropped: face detector failed", throwable);
                AnalyticsUtils.reportException(throwable, context);
                // Any detector failure yields true, not null or false.
                isFaceFound = true;
            }
        }
        return Pair.create(croppedUri, isFaceFound);
    }

    /**
     * Sets the first content of the first visible step to locked and not a result, and every other
     * step's first content to a result. Hidden steps at the head are also treated as first.
     * Example: [hidden A, visible B, C] locks A and B and marks C's first content as a result.
     * Steps with empty contents still take part in this tracking.
     */
    private void normalizeStepsContent() {
        boolean isFirst = true;
        boolean isFirstInactive = true;
        for (ConstructorStep item : steps) {
            if (!UtilsCommon.isEmpty(item.contents)) {
                CropNRotateModel model = item.contents.get(0);
                model.setLocked(isFirst);
                model.setResult(!isFirst);
            }
            if (isFirst) {
                if (item.isActive()) {
                    isFirstInactive = false;
                }
            } else {
                isFirstInactive = false;
            }
            isFirst = isFirstInactive;
        }
    }

    /**
     * The first result is stored as is. Later results get the steps of the previous result whose
     * step is visible, plus the event's last step, so [s0,s1] becomes [s0,s1,s2]. When
     * resultEvents already has at least as many entries as there are steps, no previous result is
     * found and only the event's last step is kept. An event with empty steps is ignored once a
     * result exists.
     */
    public void addResult(ProcessingResultEvent event) {
        if (!hasAnyResult()) {
            resultEvents.add(new ConstructorProcessingEventContainer(event));
        } else if (!UtilsCommon.isEmpty(event.steps)) {
            // keep the previous result's steps and append the event's last step
            ProcessingResultEvent prevEvent = getPreviousResultEvent(resultEvents.size());
            ArrayList<CompositionStep> outSteps = prevEvent != null ? new ArrayList<>(prevEvent.steps) : new ArrayList<>(getVisibleStepsCount());
            outSteps.add(event.steps.get(event.steps.size() - 1));

            resultEvents.add(
                    new ConstructorProcessingEventContainer(
                            new ProcessingResultEvent(
                                    event.sessionId,
                                    event.kind,
                                    event.localUri,
                                    event.remoteUri,
                                    event.trackingInfo,
                                    outSteps,
                                    event.mode
                            )
                    )
            );
        }
    }

    /**
     * Position may be 0 through steps.size() inclusive, and other values are ignored. The event's
     * last composition step becomes the new step. For non-IMAGE kinds every step from position
     * onward is dropped first, so the new step ends the chain. Results from position onward are
     * cleared before the optional addResult.
     */
    public void addStep(int position, ProcessingResultEvent event, boolean addResult) {
        if (position < 0 || position > steps.size()) return;
        ArrayList<CompositionStep> steps = event.steps;
        // Requires a non-empty event.steps, otherwise get throws.
        CompositionStep compositionStep = steps.get(steps.size() - 1);

        if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
            clearTemplatesFrom(position);
        }
        incrementalStepId++;
        ConstructorStep step = new ConstructorStep(compositionStep, incrementalStepId);
        this.steps.add(position, step);
        clearResultsFrom(position);

        if (addResult) {
            addResult(event);
        }
    }

    // Returns false if there is no step at the index
    public boolean changeStepVisibility(int index, boolean active) {
        if (!hasStep(index)) return false;
        ConstructorStep currentStep = steps.get(index);
        currentStep.setActive(active);
        clearResultsFrom(index + 1);
        normalizeStepsContent();
        return true;
    }

    /**
     * Set by setCurrentlyProcessing and reset to NO_INDEX by clearCurrentlyProcessing and
     * setError.
     */
    private int currentlyProcessingIndex = NO_INDEX;
    public void clearCurrentlyProcessing() {
        currentlyProcessingIndex = NO_INDEX;
    }

    /**
     * Called whenever results are truncated or the original is replaced.
     */
    public void clearOneShootSelectedVariants() {
        for (ConstructorStep step : steps) {
            step.clearOneShootSelectedVariant(null);
        }
    }

    /**
     * Results from the removed position onward are cleared because later steps now follow a
     * different predecessor.
     */
    public void deleteStep(int position) {
        if (!hasStep(position)) return;
        steps.remove(position);
        clearResultsFrom(position);
        normalizeStepsContent();
    }

    /**
     * Replaces the step at position with the event's last composition step under a new id. For
     * non-IMAGE kinds every later step is dropped as well, and for IMAGE only the one step is
     * swapped. Results from position onward are cleared and the contents are renormalized before
     * the optional addResult.
     */
    public void editStep(int position, ProcessingResultEvent event, boolean addResult) {
        if (!hasStep(position)) return;
        ArrayList<CompositionStep> steps = event.steps;

        CompositionStep compositionStep = steps.get(steps.size() - 1);
        if (event.kind != ProcessingResultEvent.Kind.IMAGE) {
            clearTemplatesFrom(position);
        } else {
            this.steps.remove(position);
        }
        incrementalStepId++;
        ConstructorStep step = new ConstructorStep(compositionStep, incrementalStepId);
        this.steps.add(position, step);
        clearResultsFrom(position);
        normalizeStepsContent();

        if (addResult) {
            addResult(event);
        }
    }

    /**
     * Replaces the step's contents with newModels, but a new model flagged as a result is swapped
     * for the step's existing result content when the step had one, so the link to the previous
     * result is kept. Results from position onward are cleared.
     */
    public void editStepPhotos(int position, CropNRotateModel[] newModels) {
        if (!hasStep(position)) return;
        ConstructorStep step = steps.get(position);

        CropNRotateModel resultCrop = null;
        for (CropNRotateModel model : step.contents) {
            if (model.isResult()) {
                resultCrop = model;
                break;
            }
        }
        step.contents.clear();
        for (int j = 0; j < newModels.length; j++) {
            CropNRotateModel newModel = newModels[j];
            if (newModel.isResult() && resultCrop != null) {
                step.contents.add(resultCrop);
            } else {
                step.contents.add(newModel);
            }
        }
        clearResultsFrom(Math.max(0, position));
    }

    /**
     * Gives a visible step's 1-based ordinal among visible steps and null for a missing or hidden
     * step. Example: [A visible, B hidden, C visible] with position 2 gives 2.
     */
    public Integer getActivePosition(int position) {
        int IGNORE = 0;
        int COUNT_OFFSET = 1;
        if (hasStep(position)) {
            ConstructorStep requesting = steps.get(position);
            if (requesting != null && requesting.isActive()) {
                int activeIndex = IGNORE;
                for (ConstructorStep step : steps) {
                    if (step == requesting) {
                        return activeIndex + COUNT_OFFSET;
                    }
                    if (step.isActive()) {
                        ++activeIndex;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lists the local path of every stored result, skipping error containers, and then the
     * original's cache path when there is one.
     */
    public List<String> getAllResultsImagesPaths() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < resultEvents.size(); ++i) {
            if (hasResult(i)) {
                result.add(resultEvents.get(i).resultEvent.localUri.getPath());
            }
        }
        if (originalModels != null && originalModels.length > 0) {
            Uri originalUri = originalModels[0].uriPair.cache;
            if (originalUri != null) {
                result.add(originalUri.getPath());
            }
        }
        return result;
    }

    public int getAnalyticsActiveIndex() {
        return analyticsActiveIndex;
    }

    /**
     * Returns the step count itself, one more than the last valid index.
     */
    public int getAnalyticsMaxStepsIndex() {
        return steps.size();
    }

    public CompositionModel getCreatedComposition() {
        return mCreatedComposition;
    }

    public Bundle getCreatedCompositionCollageBundle() {
        return mCreatedCompositionCollageBundle;
    }

    public Uri getCroppedOriginalUri() {
        return croppedOriginal;
    }

    /**
     * For variant 0 this gives "pp_constructor_cropped_source_0.jpg".
     */
    public String getCroppedSourceFilename() {
        return new StringBuilder(CROPPED_SOURCE_FILE_PREFIX)
                .append(Integer.toString(variantIndex))
                .append(".jpg").toString();
    }

    public String getCroppedTrackingResult() {
        return croppedTrackingResult;
    }

    public int getCurrentlyProcessing() {
        return currentlyProcessingIndex;
    }

    public Uri getDownloadedUri() {
        return mDownloadedUri;
    }

    /**
     * An in-range index returns that container's error, which is null when it holds a result. Any
     * other index falls back to the last container, but only if its error is not a face error.
     * Example: 3 containers and activeIndex 5 read the last one.
     */
    public Throwable getError(int activeIndex) {
        if (resultEvents.isEmpty()) {
            return null;
        }
        ConstructorProcessingEventContainer requested = null;
        if (resultEvents.size() > activeIndex && activeIndex >= 0) {
            requested = resultEvents.get(activeIndex);
        } else {
            ConstructorProcessingEventContainer last = resultEvents.get(resultEvents.size() - 1);
            if (last.errorEvent != null && !last.errorEvent.hasFaceError()) {
                requested = last;
            }
        }
        return requested != null && requested.errorEvent != null ? requested.errorEvent.error : null;
    }

    /**
     * Looks up the result at the last visible step whose container is not a face error; that step
     * may not have a result yet.
     */
    public ProcessingResultEvent getFinalResult() {
        return getResult(getLastActiveIndex());
    }

    /**
     * Reads iws from the first step, whether visible or hidden, and returns null when there are no
     * steps.
     */
    public String[] getFirstStepIWS() {
        TemplateModel stepModel = getStepIfExists(0);
        return stepModel != null ? stepModel.iws : null;
    }

    /**
     * Builds a text dump of all steps and result events. Network sources print as HTTP, and other
     * sources as FILE with their FIXED and RESULT flags; containers without a result print their
     * error event.
     */
    public String getInfo() {
        StringBuilder sb = new StringBuilder("steps " + steps.size() + ": \n");
        for (ConstructorStep step : steps) {
            sb.append(step.id)
                    .append(step.isActive() ? "" : "(HIDDEN)")
                    .append("{");
            for (CropNRotateModel model : step.contents) {
                if (UtilsCommon.isNetworkUri(model.uriPair.source.uri)) {
                    sb.append("(HTTP), ");
                } else {
                    sb.append("(FILE)").append(model.isFixed() ? "(FIXED)" : "").append(model.isResult() ? "(RESULT)" : "").append(", ");
                }
            }
            sb.append("} ");
        }

        sb.append("\nResultEvents: " + resultEvents.size());
        if (!UtilsCommon.isEmpty(resultEvents)) {
            for (int i = 0; i < resultEvents.size(); ++i) {
                sb.append("\n");
                ConstructorProcessingEventContainer container = resultEvents.get(i);
                ProcessingResultEvent event = container.resultEvent;
                if (event != null) {
                    for (CompositionStep step : event.steps) {
                        sb.append(step.id)
                                .append("{");
                        for (CropNRotateModel model : step.contents) {
                            if (UtilsCommon.isNetworkUri(model.uriPair.source.uri)) {
                                sb.append("(HTTP), ");
                            } else {
                                sb.append("(FILE)").append(model.isFixed() ? "(FIXED)" : "").append(model.isResult() ? "(RESULT)" : "").append(", ");
                            }
                        }
                        sb.append("} ");
                    }
                } else {
                    sb.append(container.errorEvent);
                }
            }
        }

        return sb.toString();
    }

    public int getLastActiveIndex() {
        return getLastActiveIndex(steps.size() - 1);
    }

    /**
     * Walks backward from startIndex to the first visible step whose container is not a face
     * error; a step with no container yet also qualifies. Example: with step 3 hidden and step 2 a
     * face error, starting at 3 returns 1 if step 1 is visible. An invalid start returns NO_INDEX.
     */
    public int getLastActiveIndex(int startIndex) {
        if (!hasStep(startIndex)) return NO_INDEX;
        int i = startIndex;
        while (i >= 0) {
            ConstructorStep step = steps.get(i);
            if (step.isActive() && !isNoFaceErrorIndex(i)) {
                return i;
            }
            --i;
        }
        return NO_INDEX;
    }

    public int getNextProcessingIndex(int position) {
        // Gives up when position is negative or already has a container that is not an error; an
        // errored position or one with no container yet continues.
        if (position < 0 || !isErrorIndex(position) && position < resultEvents.size() && resultEvents.get(position) != null)
            return NO_INDEX;
        int index = 0;
        // Counts leading containers holding results or face errors, stopping at the first other
        // error or at the bound. Example: [result, result] with position 3 returns 2, and [result,
        // face error, error] with position 2 also returns 2.
        while (index < steps.size() && index <= position && index < resultEvents.size()) {
            ConstructorProcessingEventContainer container = resultEvents.get(index);
            if (container.errorEvent != null && !container.errorEvent.hasFaceError()) {
                break;
            }
            ++index;
        }
        return index;
    }

    /**
     * Throws if the originals are null or empty; check isOriginalEmpty first.
     */
    public CropNRotateModel getOriginalModel() {
        return originalModels[0];
    }

    /**
     * Returns the internal array itself, so changes to it alter this model.
     */
    public CropNRotateModel[] getOriginalModels() {
        return originalModels;
    }

    public Uri getOriginalUri() {
        if (UtilsCommon.isArrayEmpty(originalModels)) {
            return null;
        }
        CropNRotateModel model = originalModels[0];
        // The cache uri, when set, is preferred over the source uri, the same choice createCropped
        // makes.
        return  UtilsCommon.isUriEmpty(model.uriPair.cache) ? model.uriPair.source.uri : model.uriPair.cache;
    }

    public int getOriginalFaceFound() {
        return originalFaceFound;
    }

    /**
     * startIndex must be below the step count. The scan starts at the lower of startIndex and the
     * last stored index, then moves backward to the first container holding a result whose step is
     * visible, skipping errors and hidden steps.
     */
    public ProcessingResultEvent getPreviousResultEvent(int startIndex) {
        if (startIndex < 0 || startIndex >= steps.size()) return null;
        if (hasAnyResult()) {
            int foundIndex = Math.min(resultEvents.size() - 1, startIndex);
            while (foundIndex >= 0) {
                ConstructorProcessingEventContainer container = resultEvents.get(foundIndex);
                if (container != null && container.resultEvent != null) {
                    if (steps.get(foundIndex).isActive()) {
                        return container.resultEvent;
                    }
                }
                --foundIndex;
            }
        }

        return null;
    }

    /**
     * Returns null for an index outside the result list and for a container that holds an error.
     */
    public ProcessingResultEvent getResult(int index) {
        ConstructorProcessingEventContainer eventContainer = Utils.isValidListIndex(resultEvents, index) ? resultEvents.get(index) : null;
        return eventContainer != null ? eventContainer.resultEvent : null;
    }

    /**
     * Variant 1 with counter 5 gives "1_5_"; setCurrentlyProcessing bumps the counter, so every
     * processing run gets a fresh prefix.
     */
    public String getResultFilePrefix() {
        return Integer.toString(variantIndex) + "_" + incrementalStepId + "_";
    }

    /**
     * Steps backward from startIndex past containers with face errors and returns the first result
     * found. It stops with null at any other error. Example: [R0, face error, face error] from 2
     * returns R0.
     */
    public ProcessingResultEvent getSkippableActiveResult(int startIndex) {
        int i = startIndex;
        while (i >= 0 && i < resultEvents.size()) {
            ConstructorProcessingEventContainer container = resultEvents.get(i);
            ProcessingResultEvent event = container.resultEvent;
            if (event != null) {
                return event;
            }
            if (!container.errorEvent.hasFaceError()) {
                break;
            }
            --i;
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException for a missing position; getStepIfExists returns null
     * instead.
     */
    public ConstructorStep getStep(int position) {
        return steps.get(position);
    }

    public ConstructorStep getStepIfExists(int position) {
        return hasStep(position) ? steps.get(position) : null;
    }

    public String getStepLegacyId(int position) {
        return hasStep(position) ? steps.get(position).legacyId : null;
    }

    public int getStepsSize() {
        return steps.size();
    }

    public ArrayList<Bundle> getTextModels() {
        return textModels;
    }

    public int getVisibleStepsCount() {
        int result = 0;
        for (ConstructorStep step : steps) {
            if (step.isActive()) {
                ++result;
            }
        }
        return result;
    }

    /**
     * A list holding only errors gives false, which addResult uses to decide whether to store an
     * event unchanged.
     */
    public boolean hasAnyResult() {
        for (ConstructorProcessingEventContainer container : resultEvents) {
            if (container.resultEvent != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasError() {
        for (ConstructorProcessingEventContainer container : resultEvents) {
            if (container.errorEvent != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasResult(int index) {
        return getResult(index) != null;
    }

    public boolean hasStep(int index) {
        return Utils.isValidListIndex(steps, index);
    }

    public boolean hasTextModels() {
        return !UtilsCommon.isEmpty(textModels);
    }

    public boolean isCurrentlyProcessing() {
        return currentlyProcessingIndex != NO_INDEX;
    }

    public boolean isErrorIndex(int activeIndex) {
        return Utils.isValidListIndex(resultEvents, activeIndex) && resultEvents.get(activeIndex).errorEvent != null;
    }

    /**
     * Face errors are the ones getLastActiveIndex and getSkippableActiveResult step over, and they
     * do not stop getNextProcessingIndex.
     */
    public boolean isNoFaceErrorIndex(int activeIndex) {
        return isErrorIndex(activeIndex) && resultEvents.get(activeIndex).errorEvent.hasFaceError();
    }

    public boolean isOriginalEmpty() {
        return UtilsCommon.isArrayEmpty(originalModels);
    }

    public boolean isStepsEmpty() {
        return UtilsCommon.isEmpty(steps);
    }

    public boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    public boolean moveStep(int from, int to) {
        // Both indices must be existing positions. Removal happens before insertion, so [A,B,C]
        // moved from 0 to 2 becomes [B,C,A]. When the list is unchanged, as with from equal to to,
        // it returns false and keeps the results.
        if (from < 0 || to < 0 || from >= steps.size() || to >= steps.size()) return false;
        ArrayList<ConstructorStep> old = new ArrayList<>(steps);
        steps.add(to, steps.remove(from));
        if (old.equals(steps)) return false;
        clearResultsFrom(Math.min(from, to));
        normalizeStepsContent();
        return true;
    }

    // moves without clearing results
    public ConstructorStep moveStepSoft(int from, int to) {
        // No bounds check, so bad indices throw. Results and content flags stay where they were,
        // so result positions match the steps only if the caller restores the order.
        ConstructorStep step = steps.remove(from);
        steps.add(to, step);
        return step;
    }

    public void setAnalyticsActiveIndex(int newIndex) {
        analyticsActiveIndex = newIndex;
    }

    /**
     * Replaces the original and rebuilds the tracking string, e.g. source uri followed by
     * cropRect;flip;rotateDegrees, with "null" appended when cropNRotate is null. It then drops
     * all results and one-shot selections.
     */
    public void setCropNRotateModel(CropNRotateModel[] models, Uri croppedOriginal, int isFaceFound) {
        this.originalModels = models;
        this.croppedOriginal = croppedOriginal;
        this.originalFaceFound = isFaceFound;
        if (UtilsCommon.isArrayEmpty(models)) {
            croppedTrackingResult = null;
        } else {
            CropNRotateModel model = models[0];
            croppedTrackingResult = model.uriPair.source.uri + (model.cropNRotate != null ? model.cropNRotate.cropRect + ";" + model.cropNRotate.flip + ";" + model.cropNRotate.rotateDegrees : null);
        }
        clearOneShootSelectedVariants();
        resultEvents.clear();
    }

    /**
     * Bumping the counter here changes getResultFilePrefix, so the new run does not reuse the
     * previous run's file names.
     */
    public void setCurrentlyProcessing(int index) {
        ++incrementalStepId;
        currentlyProcessingIndex = index;
    }

    /**
     * A null event removes the container at index only if it is the last one. A non-null event is
     * appended only when index equals the current count, so with 2 containers setError(2, e)
     * appends and setError(1, e) does nothing. The processing marker is cleared in every case.
     */
    public void setError(int index, ConstructorProcessingErrorEvent event) {
        if (event == null) {
            if (index >= 0 && index == resultEvents.size() - 1) { // clear only last error
                resultEvents.remove(index);
            }
        } else {
            if (index == resultEvents.size()) {
                resultEvents.add(new ConstructorProcessingEventContainer(event));
            }
        }
        clearCurrentlyProcessing();
    }

    /**
     * Stores the result of sharing, and the Parcel constructor and the full copy constructor both
     * carry it along.
     */
    public void setShareData(Bundle resultCollageBundle, CompositionModel templateModel, boolean watermarkRemoved, Uri downloaded) {
        mCreatedCompositionCollageBundle = resultCollageBundle;
        mCreatedComposition = templateModel;
        mWatermarkRemoved = watermarkRemoved;
        mDownloadedUri = downloaded;
    }

    /**
     * Keeps the given list itself; null makes hasTextModels return false.
     */
    public void setTextModels(ArrayList<Bundle> textModels) {
        this.textModels = textModels;
    }
}
