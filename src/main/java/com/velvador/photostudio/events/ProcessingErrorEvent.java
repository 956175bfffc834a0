/*
 * Parcelable error event for a processing session. writeToParcel writes the session id and then
 * the error as a Serializable. The CREATOR rebuilds the event through the parcel constructor,
 * which reads the same two values in the same order.
 */
package com.velvador.photostudio.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

public class ProcessingErrorEvent
        extends BaseErrorEvent
        implements Parcelable {

    public static final String tagName = UtilsCommon.getTag(ProcessingErrorEvent.class.getSimpleName());

    public ProcessingErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId, throwable);
    }

    ProcessingErrorEvent(Parcel parcel) {
        // The double must be read before the Serializable so the reads mirror writeToParcel.
        super(parcel.readDouble(), (Throwable) parcel.readSerializable());
    }

    public static final ClassLoaderCreator<ProcessingErrorEvent> CREATOR
            = new ClassLoaderCreator<ProcessingErrorEvent>() {

        @Override
        public ProcessingErrorEvent createFromParcel(Parcel parcel) {
            return new ProcessingErrorEvent(parcel);
        }

        @Override
        public ProcessingErrorEvent createFromParcel(Parcel parcel, ClassLoader classLoader) {
            // The class loader is not passed on, so both create paths build the event the same
            // way.
            return new ProcessingErrorEvent(parcel);
        }

        @Override
        public ProcessingErrorEvent[] newArray(int size) {
            return new ProcessingErrorEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the session id appears in the text; the error is omitted.
        return tagName + "{"
                + "mSessionId=" + sessionId
                + "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(sessionId);
        parcel.writeSerializable(error);
    }
}
