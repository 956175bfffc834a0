/*
 * A Glide transformation that turns a bitmap into an alpha-only mask preview of the same size. A
 * fixed ID is its disk cache key, so all instances share cache entries.
 */
package com.velvador.photostudio.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class MaskPreviewTransformation implements Transformation<Bitmap> {
    public static final byte[] ID_BYTES = "MaskPreviewTransformation.com.velvador.photostudio.utils".getBytes(Key.CHARSET);

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        final BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        final Bitmap source = resource.get();
        // ALPHA_8 keeps only the alpha channel of whatever is drawn. The size follows the source,
        // and outWidth and outHeight are ignored.
        Bitmap output = bitmapPool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0,
        }));
        canvas.drawBitmap(source, 0, 0, paint);
        // Wrapping the output with the pool lets Glide return it to the pool when the resource is
        // released.
        return BitmapResource.obtain(output, bitmapPool);
    }

    @Override
    public boolean equals(Object o) {
        // All instances are equal and share one constant hash code, which matches the constant
        // disk key.
        return o instanceof MaskPreviewTransformation;
    }

    @Override
    public int hashCode() {
        return -1052016084;
    }
}
