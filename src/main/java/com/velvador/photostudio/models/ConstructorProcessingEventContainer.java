/*
 * Parcelable holder for the outcome of constructor processing: either an error event or a result
 * event. Each public constructor sets one of the two fields and leaves the other null.
 * writeToParcel writes the error before the result, and the Parcel constructor reads them back in
 * that same order using the supplied loader, or this class's loader when none is given.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.events.ConstructorProcessingErrorEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.stickers.utils.UtilsCommon;

public class ConstructorProcessingEventContainer implements Parcelable {

    public static final String TAG = UtilsCommon.createTag(ConstructorProcessingEventContainer.class.getSimpleName());

    public final ConstructorProcessingErrorEvent errorEvent;
    public final ProcessingResultEvent resultEvent;

    /**
     * Both reads use the same loader and must follow the write order: error first, then result.
     */
    private ConstructorProcessingEventContainer(Parcel in, ClassLoader loader) {
        errorEvent = in.readParcelable(loader);
        resultEvent = in.readParcelable(loader);
    }

    public ConstructorProcessingEventContainer(ConstructorProcessingErrorEvent errorEvent) {
        this.errorEvent = errorEvent;
        this.resultEvent = null;
    }

    public ConstructorProcessingEventContainer(ProcessingResultEvent resultEvent) {
        this.errorEvent = null;
        this.resultEvent = resultEvent;
    }

    /**
     * Returns 0, meaning the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written as well, so the slot order stays fixed for reading.
        dest.writeParcelable(errorEvent, flags);
        dest.writeParcelable(resultEvent, flags);
    }

    public static final ClassLoaderCreator<ConstructorProcessingEventContainer> CREATOR = new ClassLoaderCreator<ConstructorProcessingEventContainer>() {

        @Override
        public ConstructorProcessingEventContainer[] newArray(int size) {
            return new ConstructorProcessingEventContainer[size];
        }

        @Override
        public ConstructorProcessingEventContainer createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorProcessingEventContainer createFromParcel(Parcel source, ClassLoader loader) {
            // Falls back to this class's loader when the caller passes none.
            if (loader == null) loader = ConstructorProcessingEventContainer.class.getClassLoader();
            return new ConstructorProcessingEventContainer(source, loader);
        }
    };

}
