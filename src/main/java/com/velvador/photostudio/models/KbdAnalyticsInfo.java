/*
 * Logs failures of keyboard sticker processing to analytics and carries a template id and a local
 * identifier through Parcels. onError builds a "color_correction_failed" event right here for the
 * color-correction type and hands every other type to the shared editor-failure logger. The Parcel
 * form appends these two strings after the superclass's fields, and the constructor reads them
 * back in that same order.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;

public class KbdAnalyticsInfo extends AnalyticsInfo {
    /**
     * Passed to the analytics value converter before sending as templateLegacyId; sent as-is to
     * the shared logger.
     */
    public final String templateAnalyticsId;
    public final String localIdentifier;

    public KbdAnalyticsInfo(String templateAnalyticsId, String localIdentifier, AnalyticsEvent.ProcessingType processingType) {
        super(processingType);
        this.templateAnalyticsId = templateAnalyticsId;
        this.localIdentifier = localIdentifier;
    }

    @Override
    public void onError(Context context, AnalyticsEvent.ProcessingStage processingStage,
                        String errorCode, String errorDescription) {
        // Color correction gets its own event: stepIndex is always "0" and sticker_id is always
        // null.
        if (this.processingType == AnalyticsEvent.ProcessingType.KbdColorCorrection) {
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder params = EventParams.builder();
            params.putString("emotion", localIdentifier);
            params.putString("templateLegacyId", AnalyticsEvent.toAnalyticsValue(templateAnalyticsId));
            // stepIndex goes straight into the underlying values map as the string "0", not
            // through putString.
            params.getParams().values.put("stepIndex", Integer.toString(0));
            params.putString("stage", processingStage.value);
            params.putString("statusCode", errorCode);
            params.putString("description", errorDescription);
            params.putString("sticker_id", null);
            manager.sendEvent("color_correction_failed", params.getParams(), false);
        } else {
            // Every other type goes through the shared logger with the label "emotion" for
            // KbdEmotion and "composition" for any other type.
            AnalyticsEvent.logStickersKbdEditorProcessFailed(context,
                    templateAnalyticsId, null, localIdentifier, processingStage,
                    errorCode, errorDescription, this.processingType == AnalyticsEvent.ProcessingType.KbdEmotion ? "emotion" : "composition");
        }
    }

    @Override
    public String toString() {
        return "KbdAnalyticsInfo{" +
                "templateAnalyticsId='" + templateAnalyticsId + '\'' +
                "localIdentifier='" + localIdentifier + '\'' +
                ", processingType=" + processingType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields come first, and the Parcel constructor reads them back through super
        // in the same order. Reordering these writes would shift every later read.
        super.writeToParcel(dest, flags);
        dest.writeString(templateAnalyticsId);
        dest.writeString(localIdentifier);
    }

    public KbdAnalyticsInfo(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        templateAnalyticsId = in.readString();
        localIdentifier = in.readString();
    }

    public static final Parcelable.ClassLoaderCreator<KbdAnalyticsInfo> CREATOR = new Parcelable.ClassLoaderCreator<KbdAnalyticsInfo>() {
        @Override
        public KbdAnalyticsInfo createFromParcel(Parcel source) {
            // A single-argument read delegates with a null class loader.
            return createFromParcel(source, null);
        }

        @Override
        public KbdAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new KbdAnalyticsInfo(source, loader);
        }

        @Override
        public KbdAnalyticsInfo[] newArray(int size) {
            return new KbdAnalyticsInfo[size];
        }
    };
}
