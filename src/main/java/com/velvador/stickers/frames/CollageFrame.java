package com.velvador.stickers.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.velvador.stickers.utils.IAsyncImageLoader;

/**
 * A frame drawn over the whole collage result. Its image is loaded through the image loader when
 * the frame is made; {@link #adjust} (0..1, 0.5 by default) is the opacity it is drawn with.
 */
public class CollageFrame {
    public final String name;
    public final Uri uri;
    public float adjust = 0.5f;
    public Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public CollageFrame(Context context, String name, IAsyncImageLoader loader) {
        this.name = name;
        this.uri = FrameSource.getFrameUri(name);
        if (loader != null) {
            loader.loadImage(uri, null, new IAsyncImageLoader.OnLoaded() {
                @Override
                public boolean onFrameLoaded(Uri frameUri, Bitmap frame) {
                    bitmap = frame;
                    return true;
                }
            });
        }
    }

    public boolean isLoaded() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /** Stretches the frame over the canvas. */
    public void draw(Canvas canvas) {
        if (!isLoaded()) return;
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, adjust)) * 255));
        canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }
}
