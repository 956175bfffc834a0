/*
 * Immutable, parcelable holder for the cropped-original, original and result processing events
 * returned by the neuro portrait processing, any of which may be null. Fields are written and read
 * back in the same fixed order through a class-loader-aware creator.
 */
package com.velvador.photostudio.models.neuroport;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Holds the cropped original, original and result processing events
 */
public class ProcessingResultPair implements Parcelable
{
    public static final String TAG = UtilsCommon.getTag(ProcessingResultPair.class.getSimpleName());
    /**
     * EXTRA reuses the tag string as a key name.
     */
    public static final String EXTRA = TAG;

    public final ProcessingResultEvent croppedOriginal;
    public final ProcessingResultEvent original;
    public final ProcessingResultEvent result;

    public ProcessingResultPair(ProcessingResultEvent croppedOriginal, ProcessingResultEvent original, ProcessingResultEvent result) {
        this.croppedOriginal = croppedOriginal;
        this.original = original;
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the parcel constructor, or fields land in the
        // wrong slots.
        dest.writeParcelable(croppedOriginal, flags);
        dest.writeParcelable(original, flags);
        dest.writeParcelable(result, flags);
    }

    public ProcessingResultPair(Parcel parcel, ClassLoader loader) {
        this.croppedOriginal = parcel.readParcelable(loader);
        this.original = parcel.readParcelable(loader);
        this.result = parcel.readParcelable(loader);
    }

    /**
     * The overload without a loader delegates with a null loader to the class-loader-aware
     * constructor.
     */
    public static final ClassLoaderCreator<ProcessingResultPair> CREATOR = new ClassLoaderCreator<ProcessingResultPair>() {
        @Override
        public ProcessingResultPair createFromParcel(Parcel source, ClassLoader loader) {
            return new ProcessingResultPair(source, loader);
        }

        @Override
        public ProcessingResultPair createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ProcessingResultPair[] newArray(int size) {
            return new ProcessingResultPair[size];
        }
    };
}
