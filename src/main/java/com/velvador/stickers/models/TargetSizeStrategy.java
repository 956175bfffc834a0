package com.velvador.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velvador.stickers.utils.BitmapUtils;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Logic for sizing the image based on different system, this will try to fit the image on these modes.
 */
public class TargetSizeStrategy implements Parcelable {
    public static final int UNSPECIFIED = 0;
    private static final String TAG = UtilsCommon.getTag( TargetSizeStrategy.class.getSimpleName());

    /**
     * Default implementation. Will check the {#aspectRatio} or the actual Bitmap spec to calc the {#sizeBySide} based on {#maxSize}.
     * If sizeBySide would not upscale the source by at least 1.5x it will keep the full Bitmap spec (source image size)
     */
    public static TargetSizeStrategy DEFAULT = new TargetSizeStrategy(false, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);

    /**
     * Always use the full drawable size.
     */
    public static TargetSizeStrategy USE_BACKGROUND_SIZE = new TargetSizeStrategy(true, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);

    private final boolean mUseBackgroundSize;

    /**
     * The output will calculate the width or height based on the {#sizeBySide} indicating the others using this ratio
     */
    private final float mAspectRatio;

    /**
     * Specifies the maximum side of the output; 0 means no limit
     */
    private final int mMaxSize;

    /**
     * Output width, used together with mHeight
     */
    private final int mWidth;

    /**
     * Output height, used together with mWidth
     */
    private final int mHeight;

    public TargetSizeStrategy(float aspectRatio) {
        this(false, aspectRatio, UNSPECIFIED, UNSPECIFIED, UNSPECIFIED);
    }

    public TargetSizeStrategy(float aspectRatio, int maxSize) {
        this(false, aspectRatio, maxSize, UNSPECIFIED, UNSPECIFIED);
    }

    public TargetSizeStrategy(boolean useBackgroundSize, float aspectRatio, int maxSize, int forceWidth, int forceHeight) {
        this.mUseBackgroundSize = useBackgroundSize;
        this.mAspectRatio = aspectRatio;
        this.mMaxSize = maxSize;
        this.mWidth = forceWidth;
        this.mHeight = forceHeight;
    }

    private boolean hasRatio() {
        return mAspectRatio != 0;
    }

    private boolean hasSize() {
        // Both dimensions must be nonzero; setting only one falls through to the ratio or image
        // logic.
        return mHeight != 0 && mWidth != 0;
    }

    private int getMaxSize() {
        // 0 means unlimited, so Integer.MAX_VALUE is passed on as the bound.
        return mMaxSize == 0 ? Integer.MAX_VALUE : mMaxSize;
    }

    /**
     * Will calculate the layout for the background image based on the strategy
     * @param defaultSize the size passed to the layout calculation
     * @param background the uri of the image whose size is used
     */
    public Layout getLayout(Context context, Uri background, int defaultSize) {
        if (hasSize()) {
            return new Layout(mWidth, mHeight, getMaxSize());
        }

        int mMaxSide = getMaxSize();
        float ratio = 1.0f;
        if (hasRatio()) {
            ratio = mAspectRatio;
        } else {
            try {
                final Size calcSize = BitmapUtils.getImageSize(context.getContentResolver(), background);

                if (mUseBackgroundSize) {
                    return new Layout(calcSize.width, calcSize.height, getMaxSize());
                }

                // The image's own ratio replaces the default 1.0 only on this path; a forced ratio
                // skips reading the image entirely.
                ratio = (float) calcSize.width/calcSize.height;

                Layout layout = BitmapUtils.calculateLayout(defaultSize, ratio, mMaxSide);
                // Keeps the source size unless the computed width upscales it by at least 1.5x.
                // For example, with a source 1000 wide, a layout 1200 wide (1.2x) falls back to
                // the source size, while one 1600 wide (1.6x) is used.
                if (layout.getSize().width < calcSize.width || ((float)layout.getSize().width)/calcSize.width < 1.5) {
                    return new Layout(calcSize.width, calcSize.height, mMaxSide);
                }
            } catch (Exception e) {
                Log.e(TAG, "Cant decode Bitmap Size", e);
                // If the image size cannot be read, the layout falls back to a square.
                ratio = 1.0f;
            }
        }
        return BitmapUtils.calculateLayout(defaultSize, ratio, mMaxSide);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor below; the boolean travels as 1 or 0.
        dest.writeInt(mUseBackgroundSize ? 1 : 0);
        dest.writeFloat(mAspectRatio);
        dest.writeInt(mMaxSize);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static final Parcelable.Creator<TargetSizeStrategy> CREATOR = new Parcelable.Creator<TargetSizeStrategy>() {
        public TargetSizeStrategy createFromParcel(Parcel in) {
            return new TargetSizeStrategy(in);
        }

        public TargetSizeStrategy[] newArray(int size) {
            return new TargetSizeStrategy[size];
        }
    };

    public TargetSizeStrategy(Parcel in) {
        mUseBackgroundSize = in.readInt() == 1;
        mAspectRatio = in.readFloat();
        mMaxSize = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
    }
}
