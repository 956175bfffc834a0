/*
 * Reports one finished sticker result during a batch, carrying how many jobs are done out of the
 * total and when the event was made. The constructor orders the counts so done never exceeds
 * total. Equality and hashing look only at the sticker, so two events for the same sticker compare
 * equal whatever their counts or results. It is Parcelable, and writeToParcel and the private
 * Parcel constructor must handle the fields in the same order: sessionId, sticker, result, done,
 * total, createdAt.
 */
package com.velvador.photostudio.wastickers;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.wastickers.config.WASticker;

public class SNDProcessingProgressEvent extends BaseEvent implements Parcelable {
    public final WASticker sticker;
    public final ProcessingResultEvent result;
    public final int done;
    public final int total;
    /**
     * Wall-clock milliseconds taken at construction. It is written to the parcel and read back, so
     * it is not reset when the event is unparceled.
     */
    public final long createdAt;
    public SNDProcessingProgressEvent(double sessionId, WASticker sticker, ProcessingResultEvent result, int done, int total) {
        super(sessionId);
        createdAt = System.currentTimeMillis();
        this.sticker = sticker;
        this.result = result;
        // Swapped arguments are corrected here: (done 5, total 3) is stored as done 3, total 5.
        if (done <= total) {
            this.done = done;
            this.total = total;
        } else {
            this.done = total;
            this.total = done;
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SNDProcessingProgressEvent)) return false;
        SNDProcessingProgressEvent that = (SNDProcessingProgressEvent) o;
        // Only the sticker decides equality, and sticker must be non-null, or this call throws
        // NullPointerException.
        return sticker.equals(that.sticker);
    }
    @Override
    public int hashCode() {
        return sticker.hashCode();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor exactly;
        // changing one means changing the other.
        dest.writeDouble(sessionId);
        dest.writeParcelable(sticker, flags);
        dest.writeParcelable(result, flags);
        dest.writeInt(done);
        dest.writeInt(total);
        dest.writeLong(createdAt);
    }
    private SNDProcessingProgressEvent(Parcel in, ClassLoader loader) {
        super(in.readDouble());
        // The loader given here is used to rebuild the nested sticker and result parcelables.
        sticker = in.readParcelable(loader);
        result = in.readParcelable(loader);
        done = in.readInt();
        total = in.readInt();
        createdAt = in.readLong();
    }
    public static final Parcelable.ClassLoaderCreator<SNDProcessingProgressEvent> CREATOR = new Parcelable.ClassLoaderCreator<SNDProcessingProgressEvent>() {
        @Override
        public SNDProcessingProgressEvent createFromParcel(Parcel in) {
            // With no loader given, this class's own loader is passed on to readParcelable.
            return new SNDProcessingProgressEvent(in, SNDProcessingProgressEvent.class.getClassLoader());
        }
        @Override
        public SNDProcessingProgressEvent createFromParcel(Parcel in, ClassLoader loader) {
            // Android calls this overload when it has a loader to offer, for example when
            // unbundling with a set class loader.
            return new SNDProcessingProgressEvent(in, loader);
        }
        @Override
        public SNDProcessingProgressEvent[] newArray(int size) {
            return new SNDProcessingProgressEvent[size];
        }
    };
}
