/*
 * Extends a composition step with an integer id and an active flag, and appends both to the Parcel
 * after the base step's own fields so they survive a round trip. A step built from an existing
 * step starts active, and its id cannot change once set.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ConstructorStep extends CompositionStep {

    public static final Parcelable.ClassLoaderCreator<ConstructorStep> CREATOR = new Parcelable.ClassLoaderCreator<ConstructorStep>() {
        @Override
        public ConstructorStep createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ConstructorStep createFromParcel(Parcel source, ClassLoader loader) {
            // Falls back to this class's loader when none is passed, so the base constructor
            // always gets a loader for its nested parcelables.
            return new ConstructorStep(source, loader != null ? loader : ConstructorStep.class.getClassLoader());
        }

        @Override
        public ConstructorStep[] newArray(int size) {
            return new ConstructorStep[size];
        }
    };

    private boolean isActive;
    public final int uniqueId;

    private ConstructorStep(Parcel src, ClassLoader loader) {
        super(src, loader);
        // Reads the id and then the flag, in the order writeToParcel appends them after the base
        // fields; swapping either order corrupts the restore.
        uniqueId = src.readInt();
        isActive = src.readInt() == 1;
    }

    public ConstructorStep(CompositionStep step, int uniqueId) {
        super(step, step.contents);
        this.uniqueId = uniqueId;
        isActive = true;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uniqueId);
        dest.writeInt(isActive ? 1 : 0);
    }

}
