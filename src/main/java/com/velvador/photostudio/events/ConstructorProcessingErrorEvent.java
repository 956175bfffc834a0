/*
 * Processing error event that can be passed as a Parcelable and can tell whether its error is a
 * face exception. writeToParcel stores the session id and then the error as a Serializable. The
 * CREATOR rebuilds the event through the parcel constructor, which reads the same two values in
 * the same order. hasFaceError applies isFaceException to the stored error.
 */
package com.velvador.photostudio.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photo.opeapi.exceptions.AnotherPhoto;
import com.velvador.photo.opeapi.exceptions.MouthClosed;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.stickers.utils.UtilsCommon;

public class ConstructorProcessingErrorEvent
        extends BaseErrorEvent
        implements Parcelable {

    public static final String tagName = UtilsCommon.getTag(ConstructorProcessingErrorEvent.class.getSimpleName());

    public ConstructorProcessingErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId, throwable);
    }

    ConstructorProcessingErrorEvent(Parcel parcel, ClassLoader classLoader) {
        // The double must be read before the Serializable to mirror writeToParcel, or the session
        // id and the error would be misread.
        super(parcel.readDouble(), (Throwable) parcel.readSerializable());
    }

    public static final ClassLoaderCreator<ConstructorProcessingErrorEvent> CREATOR
            = new ClassLoaderCreator<ConstructorProcessingErrorEvent>() {

        @Override
        public ConstructorProcessingErrorEvent createFromParcel(Parcel parcel) {
            return new ConstructorProcessingErrorEvent(parcel, null);
        }

        @Override
        public ConstructorProcessingErrorEvent createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new ConstructorProcessingErrorEvent(parcel, classLoader);
        }

        @Override
        public ConstructorProcessingErrorEvent[] newArray(int size) {
            return new ConstructorProcessingErrorEvent[size];
        }
    };

    /**
     * True only for NoFace, MouthClosed or AnotherPhoto (or their subclasses); a null ex matches
     * no instanceof check and gives false.
     */
    public static boolean isFaceException(Throwable ex) {
        return ex instanceof NoFace
                || ex instanceof MouthClosed
                || ex instanceof AnotherPhoto;
    }

    public boolean hasFaceError() {
        return isFaceException(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Only the session id is printed; the error is left out.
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
