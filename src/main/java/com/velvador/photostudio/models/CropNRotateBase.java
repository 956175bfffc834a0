/*
 * Holds an image's crop, rotation, flip and aspect settings and round-trips part of them through a
 * Parcel. Only rotateDegrees, flip, cropRect and aspect are written and read back; scale,
 * lastManualScale, pointF, lastManualPoint and minimumScale are not parcelled, so a restored
 * instance has them at zero or null. Equality and hashing use those same four fields, with the
 * crop rectangle compared under a small tolerance.
 */
package com.velvador.photostudio.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CropNRotateBase implements Parcelable {
    public static final Parcelable.ClassLoaderCreator<CropNRotateBase> CREATOR = new ClassLoaderCreator<CropNRotateBase>() {
        @Override
        public CropNRotateBase createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CropNRotateBase createFromParcel(Parcel source, ClassLoader loader) {
            return new CropNRotateBase(source, loader);
        }

        @Override
        public CropNRotateBase[] newArray(int size) {
            return new CropNRotateBase[size];
        }
    };
    public static final int FLIP_NONE = 0;
    public static final int FLIP_VERTICAL = 1;
    public static final int FLIP_HORIZONTAL = 2;

    public int rotateDegrees = 0;
    public int flip = 0;
    public RectF cropRect = null;
    public float aspect = 1.0f;
    public float scale;
    public float lastManualScale;
    public PointF pointF = null;
    public PointF lastManualPoint;
    public float minimumScale;

    public CropNRotateBase() {
        // -1 marks scale as unset for a fresh instance; the Parcel constructor leaves it at 0f
        // instead.
        scale = -1f;
    }

    public CropNRotateBase(Parcel src, ClassLoader loader) {
        // Fields are read in exactly the order writeToParcel writes them.
        rotateDegrees = src.readInt();
        flip = src.readInt();
        cropRect = src.readParcelable(loader);
        aspect = src.readFloat();
    }

    private static boolean noSignificantDifference(float f1, float f2) {
        // Values closer than 0.005 count as equal: 0.100 and 0.104 match, while 0.100 and 0.106 do
        // not.
        return Math.abs(f1 - f2) < 0.005f;
    }

    private static boolean noSignificantDifference(RectF r1, RectF r2) {
        // The same instance, including both null, matches; if exactly one side is null they
        // differ.
        if (r1 == r2) return true;
        if (r2 == null || r1 == null) return false;

        return noSignificantDifference(r1.left, r2.left) && noSignificantDifference(r1.top, r2.top) && noSignificantDifference(r1.right, r2.right) && noSignificantDifference(r1.bottom, r2.bottom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof CropNRotateBase)) return false;
        CropNRotateBase other = (CropNRotateBase) obj;

        if (rotateDegrees != other.rotateDegrees) return false;
        if (flip != other.flip) return false;
        if (Float.compare(other.aspect, aspect) != 0) return false;
        // Crop edges use the tolerant comparison, while aspect above must match exactly through
        // Float.compare.
        return noSignificantDifference(cropRect, other.cropRect);
    }

    public boolean hasCrop() {
        return cropRect != null;
    }

    @Override
    public int hashCode() {
        int result = rotateDegrees;
        result = 31 * result + flip;
        // Only whether a crop exists feeds the hash, not its edges, so objects that are equal
        // under the tolerant crop comparison still get the same hash.
        result = 31 * result + (cropRect != null ? 1 : 0);
        // An aspect of +0.0 contributes 0; any other value contributes its raw float bits.
        result = 31 * result + (aspect != +0.0f ? Float.floatToIntBits(aspect) : 0);
        return result;
    }

    public boolean isEmpty() {
        // A crop of exactly (0, 0, 1, 1) counts as no crop, so it is empty like a null crop; these
        // edges are compared exactly, without the tolerance.
        return flip == FLIP_NONE && rotateDegrees == 0 && (cropRect == null || (cropRect.left == 0 && cropRect.top == 0 && cropRect.right == 1 && cropRect.bottom == 1));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rotateDegrees);
        dest.writeInt(flip);
        dest.writeParcelable(cropRect, flags);
        dest.writeFloat(aspect);
    }
}
