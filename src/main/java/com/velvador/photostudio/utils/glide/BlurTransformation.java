package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.velvador.photostudio.utils.AppHelpers;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Blurs the image with the given radius. With downscale the image is blurred at a quarter of its
 * size, which is faster and blurs more.
 */
public class BlurTransformation extends BitmapTransformation {
    public static final int DEFAULT_RADIUS = 25;
    private static final byte[] ID_BYTES = "BlurTransformation.com.velvador.photostudio.utils.glide".getBytes(Key.CHARSET);

    public final int radius;
    public final boolean downscale;

    public BlurTransformation(int radius, boolean downscale) {
        this.radius = radius;
        this.downscale = downscale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int factor = downscale ? 4 : 1;
        int width = Math.max(1, toTransform.getWidth() / factor);
        int height = Math.max(1, toTransform.getHeight() / factor);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / factor, 1f / factor);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        AppHelpers.blur(bitmap, radius);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).downscale == downscale;
    }

    @Override
    public int hashCode() {
        return (ID_BYTES.length * 31 + radius) * 2 + (downscale ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        messageDigest.update(ByteBuffer.allocate(5).putInt(radius).put((byte) (downscale ? 1 : 0)).array());
    }
}
