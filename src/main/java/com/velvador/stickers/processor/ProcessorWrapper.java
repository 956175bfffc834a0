package com.velvador.stickers.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.models.Adjustable;
import com.velvador.stickers.models.Collage;
import com.velvador.stickers.models.ExifData;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.service.ProgressCallback;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Renders a collage into a file: the background image filling the layout, the stickers over it
 * in draw order, then the collage frame. The file is a JPEG, or a PNG when the path ends in
 * ".png".
 */
public final class ProcessorWrapper {
    private static final int JPEG_QUALITY = 95;

    private ProcessorWrapper() {
    }

    public static ExifData process(final Context context, final int defaultSize, final String path, final Collage collage,
                                   final ProgressCallback progressCallback, final List<StickerDrawable> stickers) throws Exception {
        Size size = collage.getLayout().getSize();
        if (size == null || size.width <= 0 || size.height <= 0) {
            size = new Size(defaultSize, defaultSize);
        }
        final int width = size.width;
        final int height = size.height;
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            final Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);
            drawBackground(context, canvas, collage, width, height);
            report(collage, progressCallback, 30);

            final Matrix matrix = new Matrix();
            matrix.setScale(width, height);
            final Matrix inverse = new Matrix();
            matrix.invert(inverse);
            final PointF viewSize = new PointF(width, height);
            if (stickers != null) {
                int done = 0;
                for (StickerDrawable sticker : stickers) {
                    Utils.checkCurrentThreadInterrupted();
                    sticker.draw(canvas, matrix, inverse, viewSize);
                    done++;
                    report(collage, progressCallback, 30 + 50 * done / stickers.size());
                }
            }
            if (collage.getCollageFrame() != null) {
                collage.getCollageFrame().draw(canvas);
            }
            Utils.checkCurrentThreadInterrupted();
            save(result, path);
            report(collage, progressCallback, 100);
            return new ExifData(width, height, 0);
        } finally {
            result.recycle();
        }
    }

    private static void report(Collage collage, ProgressCallback callback, int percent) {
        if (callback != null) callback.onProgress(collage, percent);
    }

    /** The background fills the result, cropped to its aspect; colour and pattern uris are drawn as such. */
    private static void drawBackground(Context context, Canvas canvas, Collage collage, int width, int height) throws Exception {
        final Uri uri = collage.getBackgroundUri();
        if (uri == null || UtilsCommon.isEmptyUri(uri)) return;
        final Drawable drawable;
        if (UriHelper.isColorUri(uri) || UriHelper.isPatternUri(uri)) {
            drawable = RemoteResources.loadDrawable(context, uri, collage.getLayout());
        } else {
            final Bitmap bitmap = Glide.with(context).asBitmap().load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .submit(width, height).get();
            final RectF dst = new RectF(0, 0, width, height);
            canvas.drawBitmap(bitmap, null, dst, null);
            return;
        }
        if (drawable instanceof Adjustable && collage.getImageAdjustment() != 0f) {
            ((Adjustable) drawable).setValue(collage.getImageAdjustment());
        }
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        final File file = new File(path);
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        final boolean png = path.toLowerCase().endsWith(".png");
        final OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : JPEG_QUALITY, out)) {
                throw new IOException("Can't write " + path);
            }
        } finally {
            UtilsCommon.closeSilently(out);
        }
    }
}
