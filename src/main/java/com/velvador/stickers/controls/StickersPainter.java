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
    default void draw(Canvas canvas, Matrix imageMatrix, Matrix drawMatrix, Matrix clipMatrix) {
        drawContent(canvas, imageMatrix, drawMatrix, clipMatrix);
    }

    default void drawContent(Canvas canvas, Matrix canvasScaleMatrix, Matrix imageMatrix, Matrix canvasMatrix) {
    }

    /**
     * Drawing events. Screens name them differently, so the names hand on to each other:
     * a stroke starts (onStrokeStarted, onDrawStarted, onTouchStarted), a stroke ends
     * (onStrokeFinished, onDrawFinished, onTouchEnded) and a finished stroke was kept
     * (onActionAdded, onPathsChanged).
     */
    interface Callback {
        default void onStrokeStarted() {
            onDrawStarted();
        }

        default void onDrawStarted() {
            onTouchStarted();
        }

        default void onTouchStarted() {
        }

        default void onStrokeFinished() {
            onDrawFinished();
        }

        default void onDrawFinished() {
            onTouchEnded();
        }

        default void onTouchEnded() {
        }

        default void onActionAdded() {
            onPathsChanged();
        }

        default void onPathsChanged() {
        }

        default void onDrawCancelled() {
        }
    }
}
