/*
 * Holds the inputs and running state of one image processing job and carries them through Android
 * parcels. The main constructor checks the remote models, fills missing rotations in place, and
 * derives face detection, step count, resolution cap, thread count and per-step timeout from the
 * template and the device. The parcel constructor instead restores every field, derived or
 * mutable, in the exact order writeToParcel writes them. processorSteps starts empty and nothing
 * here adds to it; getCompositionSteps maps whatever it holds back to composition steps, in list
 * order.
 */
package com.velvador.photostudio.services.processing;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ProcessorStateData implements Parcelable {
    public static final String TAG = ProcessorStateData.class.getSimpleName();

    public final double scale;
    // remote media urls
    public final ImageProcessModel[] remoteImageModels;
    // local media files
    @Nullable
    public final ImageProcessModel[] localImageModels;
    /**
     * Either a CompositionModel, whose templateModels each become a step, or any other template,
     * counted as a single step.
     */
    public final TemplateModel templateModel;
    @Nullable
    public final TemplateModel overlayTemplateModel;
    public final AnalyticsInfo analyticsInfo;
    public final CropNRotateModel[] cropModels;
    /**
     * sourceWidth is also returned by getQuality, and sourceHeight by getLayerCount.
     */
    public final int sourceWidth;
    public final int sourceHeight;
    @Nullable
    public final ArrayList<CompositionStep> compositionSteps;

    /**
     * The mutable fields from here through attempt, and progress and outputUri below, are parceled
     * like the rest, so a restored copy keeps their current values.
     */
    public String errorMessage;
    @Nullable
    public SizedImageUri sizedImageUri;
    @Nullable
    public ProcessingResultEvent resultEvent;
    public int attempt = 0;

    public final boolean hasWatermark;
    public final boolean faceDetection;
    /**
     * Holds whatever Utils.computeMaxImageSize returned at construction; the parcel constructor
     * restores it rather than asking the device again.
     */
    public final int deviceClass;
    public final int maxResolution;
    public int progress = 0;
    public final int stepCount;
    /**
     * Created empty with capacity stepCount; nothing in this class adds to it.
     */
    public final ArrayList<ProcessorStep> processorSteps;
    @Nullable
    public Uri outputUri;
    public final int threadCount;
    // process step timeout
    public final int timeoutMs;

    /**
     * Caller-supplied start time; getDuration returns this value unchanged.
     */
    public final long startTime;

    /**
     * Throws IllegalArgumentException when remoteImageModels is empty. Changes the rotation of the
     * passed models in place instead of copying them.
     */
    // The names ProcessInputData reads these fields by.
    public int getQuality() {
        return sourceWidth;
    }

    public long getDuration() {
        return startTime;
    }

    public TemplateModel getOverlayTemplate() {
        return overlayTemplateModel;
    }

    public AnalyticsInfo getAnalytics() {
        return analyticsInfo;
    }

    public int getLayerCount() {
        return sourceHeight;
    }

    /**
     * The isHighEndDevice argument only sets threadCount and timeoutMs, while maxResolution asks
     * Utils.isHighEndDevice with the context, so the two can disagree. The context is used only
     * for deviceClass and maxResolution.
     */
    public ProcessorStateData(Context context,
                              double scale,
                              ImageProcessModel[] remoteImageModels,
                              @Nullable ImageProcessModel[] localImageModels,
                              TemplateModel templateModel,
                              @Nullable TemplateModel overlayTemplateModel,
                              AnalyticsInfo analyticsInfo,
                              CropNRotateModel[] cropModels,
                              @Nullable ArrayList<CompositionStep> compositionSteps,
                              int sourceWidth,
                              int sourceHeight,
                              boolean hasWatermark,
                              boolean isHighEndDevice,
                              long startTime) {
        if (remoteImageModels.length < 1) {
            throw new IllegalArgumentException("remoteUris are empty");
        }
        this.scale = scale;
        this.remoteImageModels = remoteImageModels;
        this.localImageModels = localImageModels;
        this.templateModel = templateModel;
        this.overlayTemplateModel = overlayTemplateModel;
        this.analyticsInfo = analyticsInfo;
        this.cropModels = cropModels;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        // Copies the list, so later changes to the caller's list do not reach this state; the
        // CompositionStep objects themselves are shared.
        this.compositionSteps = compositionSteps != null ? new ArrayList<>(compositionSteps) : null;

        // set rotations
        if (remoteImageModels.length > 1) {
            for (int i = 0; i < remoteImageModels.length; i++) {
                ImageProcessModel imageProcessModel = remoteImageModels[i];
                if (imageProcessModel.rotation == null) {
                    for (int j = 0; j < i; j++) {
                        ImageProcessModel inner = remoteImageModels[j];
                        if (imageProcessModel.source.equals(inner.source)) {
                            imageProcessModel.rotation = inner.rotation;
                            break;
                        }
                    }
                    if (imageProcessModel.rotation == null) {
                        imageProcessModel.rotation = 0;
                    }
                }
            }
        }


        this.hasWatermark = hasWatermark;
        boolean faceDetection = false;
        boolean isComposition = templateModel instanceof CompositionModel;

        // проверяем, что в шагах хоть один шаг с лицами
        if (isComposition) {
            // Stops at the first step with faceDetection set; an empty step list leaves it false.
            for (CompositionStep compositionStep : ((CompositionModel) templateModel).templateModels) {
                faceDetection = compositionStep.faceDetection;
                if (faceDetection) {
                    break;
                }
            }
        } else {
            faceDetection = templateModel.faceDetection;
        }

        this.faceDetection = faceDetection;

        deviceClass = Utils.computeMaxImageSize(context);

        // The cap is 1080 only when both checks pass; otherwise it is 720.
        boolean is1080p = Utils.isHighEndDevice(context) && UtilsCommon.supportsHighResolution();
        maxResolution = is1080p ? 1080 : 720;
        stepCount = isComposition ? (((CompositionModel) templateModel).templateModels.size()) : 1;
        this.processorSteps = new ArrayList<>(stepCount);
        // For example, true gives 5 threads and 5000 ms per step, and false gives 2 threads and
        // 1000 ms.
        this.threadCount = isHighEndDevice ? 5 : 2;
        this.timeoutMs = isHighEndDevice ? 5000 : 1000;
        this.startTime = startTime;
    }

    /**
     * Rebuilds the list from processorSteps rather than returning the compositionSteps field, so
     * it is empty until steps have been added.
     */
    public ArrayList<CompositionStep> getCompositionSteps() {
        ArrayList<CompositionStep> result = new ArrayList<>(stepCount);
        for (ProcessorStep step : processorSteps) {
            result.add(step.compositionStep);
        }
        return result;
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts. No emptiness check or rotation filling runs here.
     */
    public ProcessorStateData(final Parcel in, ClassLoader classLoader) {
        scale = in.readDouble();
        remoteImageModels = Utils.readParcelableArrayTyped(in, classLoader, ImageProcessModel[].class);
        localImageModels = Utils.readParcelableArrayTyped(in, classLoader, ImageProcessModel[].class);
        templateModel = in.readParcelable(classLoader);
        overlayTemplateModel = in.readParcelable(classLoader);
        analyticsInfo = in.readParcelable(classLoader);
        cropModels = Utils.readParcelableArrayTyped(in, classLoader, CropNRotateModel[].class);
        sourceWidth = in.readInt();
        sourceHeight = in.readInt();
        errorMessage = in.readString();
        sizedImageUri = in.readParcelable(classLoader);
        resultEvent = in.readParcelable(classLoader);
        attempt = in.readInt();
        hasWatermark = UtilsCommon.readBoolean(in);
        faceDetection = UtilsCommon.readBoolean(in);
        deviceClass = in.readInt();
        maxResolution = in.readInt();
        progress = in.readInt();
        stepCount = in.readInt();
        processorSteps = UtilsCommon.readArrayList(in, classLoader);
        outputUri = in.readParcelable(classLoader);
        threadCount = in.readInt();
        timeoutMs = in.readInt();
        startTime = in.readLong();
        compositionSteps = UtilsCommon.readArrayList(in, classLoader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.scale);
        dest.writeParcelableArray(this.remoteImageModels, flags);
        dest.writeParcelableArray(this.localImageModels, flags);
        dest.writeParcelable(this.templateModel, flags);
        dest.writeParcelable(this.overlayTemplateModel, flags);
        dest.writeParcelable(this.analyticsInfo, flags);
        dest.writeParcelableArray(this.cropModels, flags);
        dest.writeInt(this.sourceWidth);
        dest.writeInt(this.sourceHeight);
        dest.writeString(this.errorMessage);
        dest.writeParcelable(this.sizedImageUri, flags);
        dest.writeParcelable(this.resultEvent, flags);
        dest.writeInt(this.attempt);
        // Booleans go through writeBoolean on Android Q and later and as int 1 or 0 before it;
        // UtilsCommon.readBoolean reads them back in the parcel constructor.
        if (UtilsCommon.isQOrLater()) {
            dest.writeBoolean(this.hasWatermark);
        } else {
            dest.writeInt(this.hasWatermark ? 1 : 0);
        }
        if (UtilsCommon.isQOrLater()) {
            dest.writeBoolean(this.faceDetection);
        } else {
            dest.writeInt(this.faceDetection ? 1 : 0);
        }
        dest.writeInt(this.deviceClass);
        dest.writeInt(this.maxResolution);
        dest.writeInt(this.progress);
        dest.writeInt(this.stepCount);
        UtilsCommon.writeList(dest, this.processorSteps, flags);
        dest.writeParcelable(this.outputUri, flags);
        dest.writeInt(this.threadCount);
        dest.writeInt(this.timeoutMs);
        dest.writeLong(this.startTime);
        UtilsCommon.writeList(dest, this.compositionSteps, flags);
    }

    /**
     * The one-argument createFromParcel falls back to this class's own class loader for the nested
     * parcelables.
     */
    public static final ClassLoaderCreator<ProcessorStateData> CREATOR = new ClassLoaderCreator<ProcessorStateData>() {

        @Override
        public ProcessorStateData createFromParcel(final Parcel in) {
            ClassLoader classLoader = ProcessorStateData.class.getClassLoader();
            return new ProcessorStateData(in, classLoader);
        }

        @Override
        public ProcessorStateData createFromParcel(final Parcel in, final ClassLoader loader) {
            return new ProcessorStateData(in, loader);
        }

        @Override
        public ProcessorStateData[] newArray(final int size) {
            return new ProcessorStateData[size];
        }
    };

}
