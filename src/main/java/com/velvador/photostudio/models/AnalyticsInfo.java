/*
 * Base for parcelable analytics context attached to a processing flow: it holds the processing
 * type, and each subclass supplies error reporting. The create factory picks a subclass from the
 * processing type and the model class. from() returns a received AnalyticsInfo or falls back to a
 * stub, so callers never get null.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

public abstract class AnalyticsInfo implements Parcelable {
    public static final String EXTRA = AnalyticsInfo.class.getName();
    public final AnalyticsEvent.ProcessingType processingType;


    /**
     * Parcel constructor for subclasses; it reads the processing type first, matching the order
     * writeToParcel writes it.
     */
    public AnalyticsInfo(Parcel in, ClassLoader loader) {
        processingType = in.readParcelable(loader);
    }

    public AnalyticsInfo(AnalyticsEvent.ProcessingType processingType) {
        this.processingType = processingType;
    }

    public static AnalyticsInfo stub() {
        // Placeholder info with a fixed id, Template type and tab id 1, used when no real info was
        // passed.
        return new ProcessingAnalyticsInfo("stub!", AnalyticsEvent.ProcessingType.Template, 1);
    }

    public static AnalyticsInfo create(TemplateModel model, AnalyticsEvent.ProcessingType processingType) {
        return create(model, processingType, null);
    }

    public static AnalyticsInfo create(TemplateModel model, AnalyticsEvent.ProcessingType processingType, Integer tabId) {
        AnalyticsInfo result;
        // Keyboard types are checked first, then WA stickers, so for these types the model is
        // never read and may be null. Otherwise a CompositionModel gets its analytic id, and any
        // other model gets its legacy processing id with the optional tabId.
        if (processingType == AnalyticsEvent.ProcessingType.KbdEmotion || processingType == AnalyticsEvent.ProcessingType.KbdSticker)
            result =  new KbdAnalyticsInfo(null, null, processingType);
        else if (processingType == AnalyticsEvent.ProcessingType.WAStickerTab)
            result = new WAStickersAnalyticsInfo(null, null, processingType);
        else if (model instanceof CompositionModel)
            result = new CompositionAnalyticsInfo(((CompositionModel) model).getAnalyticId(), processingType);
        else result =  new ProcessingAnalyticsInfo(model.getProcessingLegacyId(), processingType, tabId);
        return result;
    }

    public static AnalyticsInfo from(Parcelable parcelable){
        // Any other value, including null, gives the stub.
        return parcelable instanceof AnalyticsInfo ? (AnalyticsInfo) parcelable : stub();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the processing type; the Parcel constructor reads it back first.
        dest.writeParcelable(processingType, flags);
    }

    public void onError(Context context, AnalyticsEvent.ProcessingStage stage, Integer errorCode, String errorMsg) {
        // The Integer code becomes text, and a null code becomes "null".
        onError(context, stage, String.valueOf(errorCode), errorMsg);
    }

    public abstract void onError(Context context, AnalyticsEvent.ProcessingStage stage, String errorCode, String errorMsg);
}
