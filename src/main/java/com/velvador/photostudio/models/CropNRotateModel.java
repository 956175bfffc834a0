/*
 * Pairs an image's uris with its crop and rotate settings, plus result, fixed and locked flags and
 * an optional alt-mask map. It converts to and from ImageProcessModel: toImageProcessModel
 * packages source, remote, crop, rotation, flip, masks and the fixed flag, while
 * setFromImageProcessModel copies back only the target uri and the crop. RESULT_STUB_MODEL is one
 * shared instance, flagged as both result and fixed, built on a placeholder uri. Parcelling writes
 * null markers for the two nested objects, then the three flags, then the mask map.
 */
package com.velvador.photostudio.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CropNRotateModel implements Parcelable {

    public static final String TAG = UtilsCommon.getTag(CropNRotateModel.class.getSimpleName());
    public static final Uri RESULT_STUB_URI = Uri.fromParts("result", "stub", null);
    /**
     * A single shared instance whose uri pair and crop object are the same for every user, so
     * changes made through its setters or public fields are seen everywhere it is used.
     */
    public static final CropNRotateModel RESULT_STUB_MODEL = new CropNRotateModel(new ImageUriPair(new SizedImageUri(RESULT_STUB_URI, null), null, null, null), new CropNRotateBase(), true, true);

    public static final Parcelable.ClassLoaderCreator<CropNRotateModel> CREATOR = new ClassLoaderCreator<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CropNRotateModel createFromParcel(Parcel source, ClassLoader loader) {
            return new CropNRotateModel(source, loader);
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    };

    public final ImageUriPair uriPair;
    public CropNRotateBase cropNRotate;

    private boolean isResult;
    private final boolean isFixed;
    public HashMap<String, String> altMasks;
    private boolean isLocked;

    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase());
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate) {
        this(uriPair, cropNRotate, false, false);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean isResult, boolean isFixed) {
        this(uriPair, cropNRotate, isResult, isFixed, null);
    }

    public CropNRotateModel(CropNRotateModel other, boolean isResult, boolean isFixed) {
        // The other model's uri pair, crop settings and mask map are shared, not copied, so edits
        // to them show in both models; the lock state is copied by value and the two flags come
        // from the arguments.
        this(other.uriPair, other.cropNRotate, isResult, isFixed, other.altMasks);
        setLocked(other.isLocked);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean isResult, boolean isFixed, HashMap<String, String> altMasks) {
        this.uriPair = uriPair;
        this.cropNRotate = cropNRotate;
        this.isResult = isResult;
        this.isFixed = isFixed;
        this.altMasks = altMasks;
    }

    public CropNRotateModel(Parcel p, ClassLoader classLoader) {
        // Each nested object is preceded by a null marker matching Utils.writeNullableParcelable,
        // so either field can come back null; every read must follow the order in writeToParcel.
        uriPair = Utils.readIsNull(p) ? null : new ImageUriPair(p, classLoader);
        cropNRotate = !Utils.readIsNull(p) ? new CropNRotateBase(p, classLoader) : null;
        isResult = p.readInt() == 1;
        isFixed = p.readInt() == 1;
        // Only this constructor and the copy constructor carry a lock state over; the other
        // constructors leave isLocked false.
        isLocked = p.readInt() == 1;
        altMasks = p.readHashMap(classLoader);
    }

    public static ArrayList<CropNRotateModel> createListFrom(List<Pair<Uri, Uri>> parcelUriList) {
        ArrayList<CropNRotateModel> result = new ArrayList<>(parcelUriList.size());
        for (Pair<Uri, Uri> pair : parcelUriList) {
            // Each pair becomes a source uri (first) and a remote uri (second), with no cache or
            // celebrity and default crop settings; a source that UtilsCommon treats as empty makes
            // ImageUriPair throw.
            result.add(new CropNRotateModel(new ImageUriPair(pair.first, null, pair.second, null)));
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFixed() {
        return isFixed;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public boolean isLockedOrResult() {
        return isLocked || isResult;
    }

    public boolean isResult() {
        return isResult;
    }

    public void setFromImageProcessModel(ImageProcessModel model) {
        // Writes into the uri pair and crop object, which copy-constructed models may share, so
        // they see the change too; rotation and flip are left as they were.
        uriPair.remote = model.target;
        cropNRotate.cropRect = model.crop;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public void setResult(boolean result) {
        isResult = result;
    }

    public ImageProcessModel toImageProcessModel() {
        // Reads through uriPair and cropNRotate directly, so both must be non-null when this is
        // called.
        return new ImageProcessModel(uriPair.source, uriPair.remote, cropNRotate.cropRect, cropNRotate.rotateDegrees, cropNRotate.flip, altMasks, isFixed);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Utils.writeNullableParcelable(dest, uriPair, flags);
        Utils.writeNullableParcelable(dest, cropNRotate, flags);
        dest.writeInt(isResult ? 1 : 0);
        dest.writeInt(isFixed ? 1 : 0);
        dest.writeInt(isLocked ? 1 : 0);
        dest.writeMap(altMasks);
    }
}
