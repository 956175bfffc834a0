/*
 * Ordered stages of a processing run, passed through Parcels as their ordinal.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum ProcessingProgressState implements Parcelable {
    PREPARING,
    UPLOADING,
    PROCESSING,
    DOWNLOADING,
    DONE;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes what a
        // parceled value means to the reader.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.ClassLoaderCreator<ProcessingProgressState> CREATOR = new ClassLoaderCreator<ProcessingProgressState>() {
        @Override
        public ProcessingProgressState createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingProgressState createFromParcel(Parcel source, ClassLoader loader) {
            // An ordinal outside the range of constants throws ArrayIndexOutOfBoundsException.
            return ProcessingProgressState.values()[source.readInt()];
        }

        @Override
        public ProcessingProgressState[] newArray(int size) {
            return new ProcessingProgressState[size];
        }
    };
}
