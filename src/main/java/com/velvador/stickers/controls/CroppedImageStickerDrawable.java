/*
 * Adds to ImageStickerDrawable a crop rectangle in unit coordinates, read from the "crop" extra at
 * construction and written back under the same key by toBundle, so a saved Bundle recreates the
 * same crop. The superclass constructor receives null in place of the image loader, which is
 * installed afterwards. draw and the touch, scale and rotate handlers pass straight through to the
 * superclass.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

public class CroppedImageStickerDrawable extends ImageStickerDrawable {

    /**
     * Fractions of the image from 0 to 1, as enforced by setCropRect; getCropRect hands out this
     * same object, so changes made to it show up here.
     */
    public RectF cropRect = new RectF(0, 0, 1, 1);
    public final RectF scratchRect = new RectF();
    public final RectF outlineRect = new RectF();
    public final Paint borderPaint;
    public float borderWidth = 1;

    static {
        String commonTag = UtilsCommon.TAG;
        UtilsCommon.getTag(CroppedImageStickerDrawable.class.getSimpleName());
    }

    public CroppedImageStickerDrawable(final Context context, final Bundle extras, final IAsyncImageLoader imageLoader) {
        super(context, extras, null);
        setCropRect(extras.containsKey("crop") ? (RectF) extras.getParcelable("crop") : null);
        setImageLoader(imageLoader);

        borderPaint = new Paint(PAINT_FLAGS);
        borderPaint.setColor(0x80ffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Replaces the initial 1 with one density-independent pixel in screen pixels, taken from
        // the system display metrics: 3 at a density of 3.
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putParcelable("crop", cropRect);
        return bundle;
    }

    @Override
    public StickerKind getKind() {
        return StickerKind.CroppedImage;
    }

    @Override
    public boolean isFlipped() {
        return flipped;
    }

    /**
     * A null or out-of-range crop falls back to the whole image, so (0.1, 0.2, 1.2, 0.8) becomes
     * (0, 0, 1, 1). Accepted values are copied in, so the caller's rect is not kept.
     */
    public void setCropRect(final RectF crop) {
        if (crop == null || crop.left < 0 || crop.top < 0 || crop.right > 1 || crop.bottom > 1) {
            cropRect.set(0, 0, 1, 1);
        } else {
            cropRect.set(crop);
        }
    }

    @Override
    public RectF getCropRect() {
        return cropRect;
    }

    @Override
    public void draw(Canvas canvas, Matrix imageMatrix, Matrix paintMatrix, PointF containerSize) {
        super.draw(canvas, imageMatrix, paintMatrix, containerSize);
    }

    @Override
    public boolean onTouch(final float x, final float y, final MotionEvent event, final Matrix imageMatrix) {
        return super.onTouch(x, y, event, imageMatrix);
    }

    @Override
    public boolean onScale(final float px, final float py, final float factor, final boolean commit) {
        return super.onScale(px, py, factor, commit);
    }

    @Override
    public boolean onRotate(float px, float py, float angle, boolean commit) {
        return super.onRotate(px, py, angle, commit);
    }

}
