/*
 * Adds a circle to a path whose center, not its edge, sits at the offset from the chosen side.
 * Changing the non-final radius therefore grows or shrinks the circle around a fixed point. The
 * radius and offsets arrive in dp and are converted with dpToPx.
 */
package com.velvador.photostudio.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Gravity;

public class CircleFixCenterEntry extends Entry {

    public final int gravity;
    public float radius;
    public final PointF offset = new PointF();

    public CircleFixCenterEntry(DisplayMetrics metrics, int radius, int dpX, int dpY, int gravity) {
        float radiusPx = dpToPx(radius, metrics);
        float x = dpToPx(dpX, metrics);
        float y = dpToPx(dpY, metrics);
        this.gravity = gravity;
        this.radius = radiusPx;
        offset.set(x, y);
    }

    @Override
    public void draw(Path path, int width, int height) {
        float x;
        float y;
        // For example, BOTTOM|RIGHT with width 1080, height 1920 and a 50 px offset on both axes
        // centers the circle at 1030, 1870, whatever the radius.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            x = width - offset.x;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = offset.x;
        } else {
            x = width / 2 - offset.x;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = height - offset.y;
        } else {
            y = offset.y;
        }
        path.addCircle(x, y, radius, Path.Direction.CW);
    }

}
