/*
 * Describes the post-processing tabs for filters and GIFs, and the kinds of post-processing
 * screen. Kind can travel through a Parcel and gives a short name for analytics.
 */
package com.velvador.photostudio.models.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Postprocessing {
    public PostprocessingTab[] processingFiltersTabs;
    public PostprocessingTab[] processingGifTabs;

    /**
     * Parcelled by ordinal, so the order of constants is part of the wire format between writer
     * and reader.
     */
    public enum Kind implements Parcelable {
        EFFECTS, GIF, CONSTRUCTOR_ALL, CONSTRUCTOR_EFFECTS, NEURO_PORTRAIT;
        /**
         * Key for passing a Kind in intent extras, taken from the enum's class name.
         */
        public static final String EXTRA = Kind.class.getName();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        public static final ClassLoaderCreator<Kind> CREATOR = new ClassLoaderCreator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel source, ClassLoader loader) {
                // An int outside 0..4 throws ArrayIndexOutOfBoundsException.
                return Kind.values()[source.readInt()];
            }

            @Override
            public Kind createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };

        public String getAnalyticName() {
            // CONSTRUCTOR_ALL, CONSTRUCTOR_EFFECTS and NEURO_PORTRAIT all report "construct".
            return this == EFFECTS ? "effect" : this == GIF ? "gif" : "construct";
        }
    }
}
