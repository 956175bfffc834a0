package com.velvador.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import java.util.Iterator;

/**
 * The default collage background: the collage's own stickers, enlarged by the offset (pixels at
 * full display size) and blurred, so the background picks up their colours. It is drawn at a
 * small size and stretched, which gives the blur.
 */
public class StickersBackground extends BitmapDrawable {

    public interface CollageStickersProvider {
        CollageView getCollage();
    }

    private static final int SMALL_SIDE = 48;

    public final CollageStickersProvider provider;
    public final int offset;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Bitmap small;

    public StickersBackground(CollageStickersProvider provider, int offset) {
        super();
        this.provider = provider;
        this.offset = offset;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        final float aspect = bounds.width() / (float) bounds.height();
        final int w = aspect >= 1 ? SMALL_SIDE : Math.max(1, (int) (SMALL_SIDE * aspect));
        final int h = aspect >= 1 ? Math.max(1, (int) (SMALL_SIDE / aspect)) : SMALL_SIDE;
        if (small == null || small.getWidth() != w || small.getHeight() != h) {
            small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        small.eraseColor(Color.DKGRAY);
        final CollageView collage = provider != null ? provider.getCollage() : null;
        if (collage != null) {
            final Canvas smallCanvas = new Canvas(small);
            // the stickers grow by the offset, relative to the shorter side of the bounds
            final float grow = 1f + 2f * offset / Math.max(1f, Math.min(bounds.width(), bounds.height()));
            final Matrix matrix = new Matrix();
            matrix.setScale(w, h);
            matrix.postScale(grow, grow, w / 2f, h / 2f);
            final Matrix inverse = new Matrix();
            matrix.invert(inverse);
            final PointF size = new PointF(w, h);
            final Iterator<StickerDrawable> it = collage.getStickers().descendingIterator();
            while (it.hasNext()) {
                final StickerDrawable sticker = it.next();
                if (sticker instanceof ImageStickerDrawable && !(sticker instanceof WatermarkStickerDrawable)) {
                    sticker.draw(smallCanvas, matrix, inverse, size);
                }
            }
        }
        canvas.drawBitmap(small, null, new RectF(bounds), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }
}
