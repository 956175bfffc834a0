/*
 * Keeps a mask bitmap plus the base class's recorded stroke actions and draws them in two ways:
 * renderToBitmap at the mask's own pixel size, and draw onto the view canvas inside a translucent
 * layer. Both paths scale action coordinates from a unit square, and both set up each stroke
 * through applyPaintStyle. applyPaintStyle sets the stroke width, a cached blur filter and, for
 * erasing strokes, a CLEAR transfer mode. The locked flag decides whether the screen view shows a
 * checker pattern with the mask cut out of it, and whether closed or open actions erase. Parceling
 * writes only the action and redo lists, never the mask bitmap.
 */
package com.velvador.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.UtilsCommon;

public class MaskPainter extends AbsStickersPainter implements Parcelable {
    /**
     * When null, renderToBitmap returns null and draw skips the mask image; the actions are still
     * drawn on screen.
     */
    public Bitmap mask;

    /**
     * Passed unchanged to every Action.draw call in both drawing paths.
     */
    public final Matrix maskMatrix = new Matrix();
    /** Radius of the cached blurFilter. */
    public float blurRadius;
    /**
     * Applied by applyPaintStyle to erasing strokes, so they remove pixels instead of painting.
     */
    public PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Used only while locked, so the mask shape is punched out of the checker fill.
     */
    public PorterDuffXfermode dstOutXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    public final Paint patternPaint;
    public final Paint patternStrokePaint;
    public final Paint maskPaint;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public MaskPainter() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFE1800);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        maskPaint.setColor(0xFFFE1800);
        maskPaint.setXfermode(null);

        // 2x2 checkerboard tile, scaled up to an even size
        Bitmap pattern = Bitmap.createBitmap(new int[]{0xFFCBCBCB, 0xFFFDFDFD, 0xFFFDFDFD, 0xFFCBCBCB}, 0, 2, 2, 2, Bitmap.Config.ARGB_8888);
        // Rounds down to an even size so the 2x2 tile scales evenly; for example 41 px becomes 40,
        // giving 20 px squares.
        int s = UtilsCommon.dpToPx(20); s = s - s % 2;
        Bitmap scaledPattern = Bitmap.createScaledBitmap(pattern, s, s, false);
        // The tiny source tile is no longer needed once the scaled copy exists.
        pattern.recycle();
        BitmapShader ps = new BitmapShader(scaledPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        patternPaint = new Paint();
        patternPaint.setShader(ps);

        // Copies the stroke settings but fills strokes with the checker shader, so locked closed
        // strokes reveal the pattern.
        patternStrokePaint = new Paint(strokePaint);
        patternStrokePaint.setShader(ps);
    }

    /**
     * Reuses the caller's bitmap and canvas only when both are given; otherwise it draws into a
     * new opaque RGB_565 bitmap erased to black.
     */
    public Bitmap renderToBitmap(Bitmap bitmap, Canvas canvas) {
        if(mask == null) return null;

        int w = mask.getWidth();
        int h = mask.getHeight();
        // Stroke widths and blur radii are stored relative to DisplayDimension.baseSize; for a
        // 1000x800 mask and a base size of 400 this factor is 2.
        float strokeScale = (float)Math.min(w, h) / DisplayDimension.baseSize;
        float aspect = (float)w / (float) h;

        Bitmap result = null;
        if(canvas == null || bitmap == null) {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            result.eraseColor(0xFF000000);
            canvas = new Canvas(result);
        } else {
            result = bitmap;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if(mask != null && !mask.isRecycled()) {
            bounds.set(0,0, w, h);
            canvas.drawBitmap(mask, null, bounds, paint);
        }

        Matrix scale = new Matrix();
        // Maps unit action coordinates to mask pixels, so the point (0.5, 0.25) on a 1000x800 mask
        // lands at (500, 200).
        scale.setScale(w, h);
        for(Action a: actions) {
            // Closed actions get the CLEAR mode and erase what was drawn before them; open actions
            // paint, so the order of the list matters.
            applyPaintStyle(paint, a.closed, a.baseScale, a.baseAlpha, strokeScale);
            a.draw(canvas, scale, paint, tempPath, maskMatrix, aspect, 1f, null);
        }

        return result;
    }

    /**
     * Multiplies both width and blur radius by realScale and mutates the given paint, which it
     * also returns. The opacity argument is used only as the blur radius.
     */
    public final Paint applyPaintStyle(Paint paint, boolean clear, float scale, float opacity, float realScale) {
        scale *= realScale;
        opacity *= realScale;

        // the blur filter is cached and rebuilt only when the radius changes
        if(opacity <= 0) {
            // BlurMaskFilter needs a positive radius, so a zero or negative radius removes the
            // blur instead.
            paint.setMaskFilter(null);
        } else if(blurRadius == opacity) {
            // Reuses the cached filter only when the radius is exactly equal as a float.
            paint.setMaskFilter(blurFilter);
        } else {
            blurRadius = opacity;
            blurFilter = new BlurMaskFilter(opacity, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(blurFilter);
        }

        paint.setStrokeWidth(scale);
        paint.setXfermode(clear ? clearXfermode : null);

        return paint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, Matrix canvasScaleMatrix, Matrix imageMatrix, Matrix canvasMatrix) {
        float imageScale = getScale(canvasScaleMatrix);
        float scale = matrixValues[Matrix.MSCALE_X];
        float aspect = matrixValues[Matrix.MSCALE_Y];
        // Drawing into a layer means CLEAR strokes erase only this layer and not the content
        // beneath it. The layer is then composited at full alpha when locked and at half alpha
        // otherwise.
        int save = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), locked ? 255 : 128, Canvas.ALL_SAVE_FLAG);

        if(locked) {
            canvas.drawPaint(patternPaint);
        }

        if(mask != null && !mask.isRecycled()) {
            area.set(0,0,1,1);
            canvasScaleMatrix.mapRect(area);
            maskPaint.setXfermode(locked ? dstOutXfermode : null);
            canvas.drawBitmap(mask, null, area, maskPaint);
        }

        for(Action a: actions) {
            // The roles invert when locked: unlocked closed actions erase and open ones paint;
            // locked closed actions paint the checker and open ones erase it.
            Paint paint = locked && a.closed ? patternStrokePaint : strokePaint;
            applyPaintStyle(paint, locked != a.closed, a.baseScale, a.baseAlpha, imageScale);
            a.draw(canvas, canvasScaleMatrix, paint, tempPath, maskMatrix, 1f, 1f, null);
        }

        // The stroke currently being drawn is shown with the same rules, but with no blur because
        // its radius is 0.
        strokePath.transform(canvasScaleMatrix, tempPath);
        Paint paint = locked && filled ? patternStrokePaint : strokePaint;
        applyPaintStyle(paint, locked != filled, strokeWidth, 0f, imageScale);
        canvas.drawPath(tempPath, paint);

        // Composites the layer onto the canvas with the alpha chosen above.
        canvas.restoreToCount(save);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The actions list is written before the redo list, and this order must match what
        // readActions consumes.
        UtilsCommon.writeList(dest, actions, flags);
        UtilsCommon.writeList(dest, redoActions, flags);
    }

    public static final ClassLoaderCreator<MaskPainter> CREATOR = new ClassLoaderCreator<MaskPainter>() {
        @Override
        public MaskPainter createFromParcel(Parcel in) {
            return createFromParcel(in, MaskPainter.class.getClassLoader());
        }

        @Override
        public MaskPainter createFromParcel(Parcel in, ClassLoader loader) {
            if(loader == null) {
                loader = MaskPainter.class.getClassLoader();
            }
            // The restored painter gets fresh paints and no mask; only its actions come back from
            // the parcel.
            MaskPainter result = new MaskPainter();
            result.readActions(in, loader);

            return result;
        }

        @Override
        public MaskPainter[] newArray(int size) {
            return new MaskPainter[size];
        }
    };
}
