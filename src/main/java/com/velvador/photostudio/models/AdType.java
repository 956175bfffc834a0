/*
 * Ad placement kinds that can be passed in a Parcel, written as their ordinal.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

public enum AdType implements Parcelable {
    NONE,
    BANNER,
    INTERSTITIAL;

    public static final String TAG = UtilsCommon.getTag(AdType.class.getSimpleName());
    public static final String EXTRA = TAG;

    public static final ClassLoaderCreator<AdType> CREATOR = new ClassLoaderCreator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel in) {
            // The single-argument form delegates to the loader form; the class loader is not used.
            return createFromParcel(in, null);
        }

        @Override
        public AdType createFromParcel(Parcel in, ClassLoader loader) {
            // Reads back the ordinal written by writeToParcel. For example, 2 gives INTERSTITIAL,
            // so reordering the constants changes what parcelled values mean.
            return AdType.values()[in.readInt()];
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
