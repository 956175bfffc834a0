/*
 * Records which content positions are fixed as bits of one int, with position n at bit 1 << n, and
 * parcels only that int. create sets a bit for each index given and skips NONE_IDX: create(0, 2)
 * gives flags 5, so isFixed(1) is false and isFixed(2) is true. Java masks int shift distances to
 * five bits, so index 32 maps to the same bit as index 0.
 */
package com.velvador.photostudio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

public class Fixed implements Parcelable {

    public static final String EXTRA = Fixed.class.getName();
    public static final Parcelable.ClassLoaderCreator<Fixed> CREATOR = new ClassLoaderCreator<Fixed>() {
        @Override
        public Fixed createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Fixed createFromParcel(Parcel source, ClassLoader loader) {
            return new Fixed(source.readInt());
        }

        @Override
        public Fixed[] newArray(int size) {
            return new Fixed[size];
        }
    };
    private static final int NONE_FIXED = 0;
    public static final int NONE_IDX = -1;

    private int flags;

    private Fixed(int flags) {
        this.flags = flags;
    }

    public static Fixed create(int... fixedIndexes) {
        int flags_ = NONE_FIXED;
        // No indexes, or an empty array, leaves flags at NONE_FIXED.
        if (!UtilsCommon.isEmptyArray(fixedIndexes)) {
            for (int idx : fixedIndexes) {
                if (idx != NONE_IDX)
                    flags_ |= 1 << idx;
            }
        }

        return new Fixed(flags_);
    }

    public static boolean isFixed(Fixed fixed, int index) {
        // A null Fixed counts as nothing fixed at any index.
        return fixed != null && ((fixed.flags & (1 << index)) == (1 << index));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFixed(int idx) {
        return (flags & (1 << idx)) == (1 << idx);
    }

    public boolean isFixedAll(int length) {
        // A length of zero or less checks nothing and returns true.
        for (int i = 0; length > 0 && i < length; ++i) {
            if (!isFixed(i))
                return false;
        }
        return true;
    }

    public boolean isNoneFixed() {
        return flags == NONE_FIXED;
    }

    public void setFixed(int idx, boolean value) {
        if (value) {
            flags |= 1 << idx;
        } else {
            flags &= ~(1 << idx);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
    }
}
