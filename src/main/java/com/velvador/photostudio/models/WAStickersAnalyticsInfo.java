/*
 * Analytics context for a stickers processing job, adding a template analytics id and a local
 * identifier to what AnalyticsInfo holds. Errors are reported through
 * AnalyticsEvent.logStickersTabProcessFailed. In Parcels, the two strings travel after the
 * superclass's own data.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

public class WAStickersAnalyticsInfo extends AnalyticsInfo {

    public final String templateAnalyticsId;
    public final String localIdentifier;

    public WAStickersAnalyticsInfo(String templateAnalyticsId,
                                   String localIdentifier,
                                   AnalyticsEvent.ProcessingType processingType) {
        // The superclass keeps the processing type, and toString reads it back as processingType.
        super(processingType);

        this.templateAnalyticsId = templateAnalyticsId;
        this.localIdentifier = localIdentifier;
    }

    @Override
    public void onError(Context context,
                        AnalyticsEvent.ProcessingStage stage,
                        String tag,
                        String info) {
        // Two of the logger's arguments are passed as null; stage, tag and info are forwarded
        // unchanged together with the two identifiers.
        AnalyticsEvent.logStickersTabProcessFailed(context, templateAnalyticsId, null, localIdentifier,
                stage, tag, info, null);
    }

    @Override
    public String toString() {
        return "KbdAnalyticsInfo{" +
                "templateAnalyticsId='" + templateAnalyticsId + '\'' +
                "localIdentifier='" + localIdentifier + '\'' +
                ", processingType=" + processingType +
                '}';
    }

    /**
     * The superclass data must be read first, because writeToParcel writes it before the two
     * strings.
     */
    public WAStickersAnalyticsInfo(Parcel in, ClassLoader loader) {
        super(in, loader);
        this.templateAnalyticsId = in.readString();
        this.localIdentifier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.templateAnalyticsId);
        dest.writeString(this.localIdentifier);
    }

    /**
     * The single-argument createFromParcel passes a null loader on to the Parcel constructor.
     */
    public static final Parcelable.ClassLoaderCreator<WAStickersAnalyticsInfo> CREATOR =
            new Parcelable.ClassLoaderCreator<WAStickersAnalyticsInfo>() {
                @Override
                public WAStickersAnalyticsInfo createFromParcel(Parcel source) {
                    return createFromParcel(source, null);
                }

                @Override
                public WAStickersAnalyticsInfo createFromParcel(Parcel source, ClassLoader loader) {
                    return new WAStickersAnalyticsInfo(source, loader);
                }

                @Override
                public WAStickersAnalyticsInfo[] newArray(int size) {
                    return new WAStickersAnalyticsInfo[size];
                }
            };
}
