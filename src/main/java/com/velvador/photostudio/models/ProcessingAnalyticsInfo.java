/*
 * Describes one processing run for analytics: template legacy id, processing type, the start time
 * taken at construction and an optional photo count. On error it sends a failure event whose
 * duration is measured from that start time. A CompositionAnalyticsInfo instance is sent instead
 * to the composition logger. The start time travels through the Parcel, so a restored copy still
 * measures from the original start.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;

public class ProcessingAnalyticsInfo extends AnalyticsInfo {
    public final String templateLegacyId;
    /**
     * Wall-clock milliseconds at construction; carried unchanged through Parcels.
     */
    public final long startTime;
    public final Integer numberOfPhotos;

    public ProcessingAnalyticsInfo(String templateLegacyId, AnalyticsEvent.ProcessingType processingType, Integer numberOfPhotos) {
        super(processingType);
        this.templateLegacyId = templateLegacyId;
        this.startTime = System.currentTimeMillis();
        this.numberOfPhotos = numberOfPhotos;
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage processingStage,
                        String errorCode, String errorDescription) {
        // Composition instances report through the composition logger with their own id, a null, a
        // 0 and the stage and error, instead of the generic event.
        if (((Object) this) instanceof CompositionAnalyticsInfo) {
            AnalyticsEvent.logCompositionProcessFailed(context,
                    ((CompositionAnalyticsInfo) (Object) this).compositionAnalyticsId, null, 0, processingStage,
                    errorCode, errorDescription);
        } else {
            // Gif and neuro postprocessing and Constructor all count as filter postprocessing,
            // which also drops numPhotos below.
            final boolean isFilterPostprocessing = processingType == AnalyticsEvent.ProcessingType.PostprocessingGif ||
                                            processingType == AnalyticsEvent.ProcessingType.PostprocessingNeuro ||
                                            processingType == AnalyticsEvent.ProcessingType.Constructor;
            // Constructor is checked first, so it gets "construct_process_failed"; the two
            // postprocessing types get "postprocessing_filter_process_failed", and all others get
            // "process_failed".
            final String eventName = this.processingType == AnalyticsEvent.ProcessingType.Constructor ? "construct_process_failed" :
                    (isFilterPostprocessing ? "postprocessing_filter_process_failed" : "process_failed");
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder params = EventParams.builder();
            params.putString("templateLegacyId", AnalyticsEvent.toAnalyticsValue(templateLegacyId));
            params.putString("stage", processingStage.value);
            params.putString("statusCode", errorCode);
            params.putString("desc", errorDescription);
            params.putString("procType", this.processingType.value);
            final long endTime = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds since construction, for example start 1000 and end
            // 4500 give the string "3500".
            final long duration = endTime - startTime;
            params.getParams().values.put("duration", Long.toString(duration));
            // For filter postprocessing the value is always null; otherwise it is the stored
            // count, which may itself be null.
            params.putObject("numPhotos", isFilterPostprocessing ? null : numberOfPhotos);

            manager.sendEvent(eventName, params.getParams(), false);
        }
    }

    @Override
    public String toString() {
        return "ProcessingAnalyticsInfo{" +
                "templateLegacyId='" + templateLegacyId + '\'' +
                ", processingType=" + processingType +
                ", startTime=" + startTime +
                ", numberOfPhotos=" + numberOfPhotos +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first; the Parcel constructor reads them back through
        // super in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(templateLegacyId);
        dest.writeLong(startTime);
        // Written as a Serializable so a null count survives the round trip; it is cast back to
        // Integer on read.
        dest.writeSerializable(numberOfPhotos);
    }

    public ProcessingAnalyticsInfo(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        templateLegacyId = in.readString();
        startTime = in.readLong();
        numberOfPhotos = (Integer) in.readSerializable();
    }

    public static final Parcelable.ClassLoaderCreator<ProcessingAnalyticsInfo> CREATOR = new Parcelable.ClassLoaderCreator<ProcessingAnalyticsInfo>() {
        @Override
        public ProcessingAnalyticsInfo createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new ProcessingAnalyticsInfo(source, loader);
        }

        @Override
        public ProcessingAnalyticsInfo[] newArray(int size) {
            return new ProcessingAnalyticsInfo[size];
        }
    };
}
