/*
 * Holds the pixel sizes and paints for drawing a stroked outline with four corner handle drawables
 * and a soft radial shadow. The constructor converts dip sizes to pixels for the display, builds
 * stroke, fill and dot paints, and builds two radial gradients positioned relative to the origin.
 * drawGlow moves a gradient onto a point by translating its local matrix, and drawCentered places
 * a handle drawable around a point. Both gradients share localMatrix, so each drawGlow call
 * replaces the translation set by the previous one.
 */
package com.velvador.stickers.controls;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class FocusBorder {
    /**
     * Paired index by index with GRADIENT_STOPS: the shadow keeps one semi-transparent dark colour
     * from the centre out to 30% of the radius, then fades to fully transparent at the edge.
     */
    public static final int[] GRADIENT_COLORS = {0x75010101, 0x75010101, 0x00010101};
    public static final float[] GRADIENT_STOPS = {0f, 0.3f, 1f};

    public float radiusMedium, radiusLarge, radiusSmall;
    public float strokeWidth;
    public Paint fillPaint, strokePaint, dotPaint;
    public Paint outerGlowPaint, innerGlowPaint;
    public RadialGradient outerGradient, innerGradient;
    public Matrix localMatrix = new Matrix();
    public Drawable topLeftHandle;
    public Drawable topRightHandle;
    public Drawable bottomLeftHandle;
    public Drawable bottomRightHandle;


    public RectF bounds = new RectF();

    public FocusBorder(Resources r, int strokeColor, int fillColor, int dotColor, Drawable topLeftHandle, Drawable topRightHandle, Drawable bottomLeftHandle, Drawable bottomRightHandle) {
        this.topLeftHandle = topLeftHandle;
        this.topRightHandle = topRightHandle;
        this.bottomLeftHandle = bottomLeftHandle;
        this.bottomRightHandle = bottomRightHandle;
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Sizes are given in dip and scaled by the display density, so 2 dip becomes 6 px at
        // density 3.0 and 4 px at density 2.0.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics);
        radiusMedium = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, metrics);
        radiusLarge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, metrics);
        radiusSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, metrics);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        // The copies are taken before fillPaint gets its colour, so they inherit only the
        // anti-alias and dither flags and the FILL style; each then gets its own colour or shader
        // below.
        dotPaint = new Paint(fillPaint);
        innerGlowPaint = new Paint(fillPaint);
        outerGlowPaint = new Paint(fillPaint);

        fillPaint.setColor(fillColor);
        dotPaint.setColor(dotColor);
        // Shifts the gradient centre slightly right and further down from the circle centre; with
        // radiusMedium = 48 px, dx = 2.4 and dy = 7.2. Each gradient's radius is 1.15 times its
        // circle radius, so the fade reaches a little past the circle.
        float dx = 0.05f * radiusMedium;
        float dy = 0.15f * radiusMedium;
        // Gradient centres lie at (r + dx, r + dy), in a box whose top-left corner is the origin;
        // drawGlow translates that box by (x - r, y - r).
        innerGradient = new RadialGradient(radiusMedium + dx, radiusMedium + dy, radiusMedium * 1.15f, GRADIENT_COLORS, GRADIENT_STOPS, Shader.TileMode.CLAMP);
        outerGradient = new RadialGradient(radiusLarge + dx, radiusLarge + dy, radiusLarge * 1.15f, GRADIENT_COLORS, GRADIENT_STOPS, Shader.TileMode.CLAMP);
        innerGlowPaint.setShader(innerGradient);
        outerGlowPaint.setShader(outerGradient);
    }

    /**
     * Halves use integer division, so an odd size loses a pixel: a 25×25 handle at (100, 100) gets
     * bounds 88..112 on each axis.
     */
    public static void drawCentered(Canvas canvas, Drawable handle, int x, int y) {
        int hw = handle.getIntrinsicWidth() / 2;
        int hh = handle.getIntrinsicHeight() / 2;
        handle.setBounds(x - hw, y - hh, x + hw, y + hh);
        handle.draw(canvas);
    }

    // Draws the radial shadow gradient centred at (x, y).
    public final void drawGlow(Canvas canvas, float x, float y, boolean outer) {
        // Translating by (x - r, y - r) moves the gradient centre to (x + dx, y + dy). drawPaint
        // covers the whole clip, so the visible spot is bounded only by the gradient fading to
        // transparent.
        float r = outer ? radiusLarge : radiusMedium;
        localMatrix.setTranslate(x - r, y - r);
        if (outer) {
            outerGradient.setLocalMatrix(localMatrix);
            canvas.drawPaint(outerGlowPaint);
        } else {
            innerGradient.setLocalMatrix(localMatrix);
            canvas.drawPaint(innerGlowPaint);
        }
    }
}
