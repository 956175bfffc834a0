/*
 * Tracks one remote processing step: its composition step, input models and, once known, the
 * result uri, plus the timing used to time it out and to space requests. startedAt comes from
 * SystemClock.uptimeMillis at creation and checkTimeout measures against it, while throttle stamps
 * lastRequestAt on each call. All of these fields survive parceling in the fixed order
 * writeToParcel uses.
 */
package com.velvador.photostudio.services.processing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photo.opeapi.exceptions.InProgressTimeoutException;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class ProcessorStep implements Parcelable {
    public final CompositionStep compositionStep;
    public final String key;
    public final String name;
    public final long startedAt;
    public final int index;
    public final ImageProcessModel[] inputModels;
    @Nullable
    public Uri resultUri;

    public long elapsedMs;
    public long lastRequestAt;

    public ProcessorStep(@NonNull CompositionStep compositionStep,
                         @NonNull String name,
                         @NonNull String key,
                         @NonNull ImageProcessModel[] inputModels,
                         int index) {
        this.compositionStep = compositionStep;
        this.name = name;
        this.startedAt = SystemClock.uptimeMillis();
        this.key = key;
        this.inputModels = inputModels;
        this.index = index;
    }

    /**
     * Only a step that still has no resultUri can time out. For example, a step started at uptime
     * 10000 and checked at 40001 throws InProgressTimeoutException; once resultUri is set, it
     * never throws.
     */
    public void checkTimeout() throws IllegalStateException {
        if (UtilsCommon.isEmpty(resultUri)) {
            // while processing
            if (SystemClock.uptimeMillis() - startedAt > 30000) {
                throw new InProgressTimeoutException();
            }
        }
    }


    /**
     * Keeps calls to one step at least 200 ms apart: if the last call was 50 ms ago, it sleeps 150
     * ms. While lastRequestAt is still 0, the gap equals the whole uptime, so there is no sleep. A
     * negative gap, meaning the stored time is ahead of the clock, also skips the sleep. The
     * timestamp is taken after any sleep.
     */
    public void throttle() throws InterruptedException {
        // задержка между запросами на сервер к одному процессу (отдельному шагу обработки)
        long firstDiff = SystemClock.uptimeMillis() - lastRequestAt;
        if (firstDiff >= 0 && firstDiff < 200L) {
            Thread.sleep(200L - firstDiff);
        }
        lastRequestAt = SystemClock.uptimeMillis();
    }


    /**
     * Reads in the same order writeToParcel writes. startedAt is restored rather than taken again,
     * so the 30 s limit keeps counting from the original start.
     */
    public ProcessorStep(final Parcel in, ClassLoader classLoader) {
        compositionStep = in.readParcelable(classLoader);
        name = in.readString();
        key = in.readString();
        inputModels = Utils.readParcelableArrayTyped(in, classLoader, ImageProcessModel[].class);
        resultUri = in.readParcelable(classLoader);
        startedAt = in.readLong();
        elapsedMs = in.readLong();
        lastRequestAt = in.readLong();
        index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.compositionStep, flags);
        dest.writeString(this.name);
        dest.writeString(this.key);
        dest.writeParcelableArray(this.inputModels, flags);
        dest.writeParcelable(this.resultUri, flags);
        dest.writeLong(this.startedAt);
        dest.writeLong(this.elapsedMs);
        dest.writeLong(this.lastRequestAt);
        dest.writeInt(this.index);
    }

    public static final ClassLoaderCreator<ProcessorStep> CREATOR = new ClassLoaderCreator<ProcessorStep>() {

        @Override
        public ProcessorStep createFromParcel(final Parcel in) {
            ClassLoader classLoader = ProcessorStep.class.getClassLoader();
            return new ProcessorStep(in, classLoader);
        }

        @Override
        public ProcessorStep createFromParcel(final Parcel in, final ClassLoader loader) {
            return new ProcessorStep(in, loader);
        }

        @Override
        public ProcessorStep[] newArray(final int size) {
            return new ProcessorStep[size];
        }
    };
}
