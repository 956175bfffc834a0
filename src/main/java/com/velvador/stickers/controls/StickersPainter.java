package com.velvador.stickers.controls;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Paints strokes over a StickersImageView. Touch points are in relative coordinates of the image
 * (0..1 on each side); the matrices handed to draw map those coordinates to the view.
 */
public interface StickersPainter {

    void onTouchDown(PointF p);

    void onTouchMove(PointF p);

    void onTouchUp();

    void onTouchCancel();

    /**
     * Draws the strokes. imageMatrix maps relative coordinates to the view, drawMatrix is the
     * view's zoom matrix and clipMatrix maps the clip area (the image unless a crop is set).
     */
    void draw(Canvas canvas, Matrix imageMatrix, Matrix drawMatrix, Matrix clipMatrix);

    /** Drawing events: a stroke starts, a stroke ends, a finished stroke was kept. */
    interface Callback {
        default void onStrokeStarted() {
        }

        default void onStrokeFinished() {
        }

        default void onActionAdded() {
        }

        default void onDrawCancelled() {
        }
    }
}
