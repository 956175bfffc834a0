/*
 * Adds a composition's analytics id to the shared processing analytics info, and carries it
 * through parcels after the superclass fields. Processing errors are reported as a failed
 * composition process under that id.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

import unnamed.StringUtils;

public class CompositionAnalyticsInfo extends AnalyticsInfo {

    public final String compositionAnalyticsId;

    public CompositionAnalyticsInfo(String compositionAnalyticsId, AnalyticsEvent.ProcessingType processingType) {
        super(processingType);
        this.compositionAnalyticsId = compositionAnalyticsId;
    }

    /**
     * The superclass reads its fields first, so the id must be read last, mirroring writeToParcel.
     */
    public CompositionAnalyticsInfo(Parcel in, ClassLoader loader) {
        super(in, loader);
        compositionAnalyticsId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(compositionAnalyticsId);
    }

    @Override
    public String toString() {
        // Produces, for example, CompositionAnalyticsInfo{compositionAnalyticsId='abc',
        // processingType=X}.
        StringBuilder builder = StringUtils.newBuilder("CompositionAnalyticsInfo{compositionAnalyticsId='");
        StringUtils.appendAll(builder, compositionAnalyticsId, '\'', ", processingType=");
        return builder.append(processingType)
                .append('}').toString();
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage processingStage,
                        String toolName, String errorMessage) {
        // Only the composition id, stage, tool name and message are passed on; the other two
        // arguments are always null and 0 here.
        AnalyticsEvent.logCompositionProcessFailed(context, compositionAnalyticsId,
                null, 0, processingStage, toolName, errorMessage);
    }

    public static final Parcelable.ClassLoaderCreator<CompositionAnalyticsInfo> CREATOR =
            new Parcelable.ClassLoaderCreator<CompositionAnalyticsInfo>() {

                @Override
                public CompositionAnalyticsInfo createFromParcel(Parcel source) {
                    return createFromParcel(source, null);
                }

                @Override
                public CompositionAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
                    return new CompositionAnalyticsInfo(source, loader);
                }

                @Override
                public CompositionAnalyticsInfo[] newArray(int size) {
                    return new CompositionAnalyticsInfo[size];
                }
            };
}
