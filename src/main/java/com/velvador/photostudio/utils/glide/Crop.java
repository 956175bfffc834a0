package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.velvador.photostudio.models.CropNRotateBase;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Applies a crop-and-rotate setting: the image is flipped and rotated first, then cut to cropRect
 * (fractions of the rotated image). With keepSize the crop keeps the source's resolution;
 * otherwise it is scaled down to fit the requested size. A null setting or one without crop,
 * rotation and flip leaves the image as it is.
 */
public class Crop extends BitmapTransformation {
    public static final byte[] ID_BYTES = "Crop.com.velvador.photostudio.utils.glide".getBytes(Key.CHARSET);

    @Nullable
    public final CropNRotateBase cropNRotate;
    public final boolean keepSize;

    public Crop(@Nullable CropNRotateBase cropNRotate, boolean keepSize) {
        this.cropNRotate = cropNRotate;
        this.keepSize = keepSize;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        CropNRotateBase cnr = cropNRotate;
        if (cnr == null || (cnr.cropRect == null && cnr.rotateDegrees % 360 == 0 && cnr.flip == CropNRotateBase.FLIP_NONE)) {
            return toTransform;
        }
        Matrix matrix = new Matrix();
        if ((cnr.flip & CropNRotateBase.FLIP_HORIZONTAL) != 0) matrix.postScale(-1, 1);
        if ((cnr.flip & CropNRotateBase.FLIP_VERTICAL) != 0) matrix.postScale(1, -1);
        matrix.postRotate(cnr.rotateDegrees);
        RectF bounds = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);

        RectF crop = cnr.cropRect != null ? cnr.cropRect : new RectF(0, 0, 1, 1);
        float left = crop.left * bounds.width();
        float top = crop.top * bounds.height();
        float cropWidth = Math.max(1f, crop.width() * bounds.width());
        float cropHeight = Math.max(1f, crop.height() * bounds.height());
        matrix.postTranslate(-left, -top);

        float scale = 1f;
        if (!keepSize && outWidth > 0 && outHeight > 0) {
            scale = Math.min(1f, Math.min(outWidth / cropWidth, outHeight / cropHeight));
        }
        matrix.postScale(scale, scale);
        int width = Math.max(1, Math.round(cropWidth * scale));
        int height = Math.max(1, Math.round(cropHeight * scale));
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Crop)) return false;
        Crop other = (Crop) o;
        return keepSize == other.keepSize
                && (cropNRotate == null ? other.cropNRotate == null : cropNRotate.equals(other.cropNRotate));
    }

    @Override
    public int hashCode() {
        return (cropNRotate == null ? 0 : cropNRotate.hashCode()) * 2 + (keepSize ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(5).putInt(hashCode()).put((byte) (keepSize ? 1 : 0)).array());
        messageDigest.update(String.valueOf(cropNRotate == null ? null : cropNRotate.cropRect).getBytes(Key.CHARSET));
    }
}
