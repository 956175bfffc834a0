/*
 * Adds a circle to a path, placed relative to a side, a corner or the horizontal center, where the
 * offset measures the gap to the circle's edge rather than to its center.
 */
package com.velvador.photostudio.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.view.Gravity;

public class CircleEntry extends Entry {

    public final int gravity;
    public final float radius;
    public final PointF offset = new PointF();

    public CircleEntry(float radius, float x, float y, int gravity) {
        this.gravity = gravity;
        this.radius = radius;
        offset.set(x, y);
    }

    @Override
    public void draw(Path path, int width, int height) {
        float x;
        float y;
        // For example, RIGHT with width 1080, offset.x 10 and radius 40 puts the center at 1030,
        // which leaves the edge 10 px inside. The masks are compared whole, so CENTER_HORIZONTAL
        // alone falls through to the centered branch.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            x = width - offset.x - radius;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = offset.x + radius;
        } else {
            x = width / 2 - offset.x - radius;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = height - offset.y - radius;
        } else {
            y = offset.y + radius;
        }
        path.addCircle(x, y, radius, Path.Direction.CW);
    }

}
