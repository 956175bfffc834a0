/*
 * Rectangular cutout sized in pixels and positioned from the edges named by gravity. Its position
 * is recomputed against the overlay's current size on every draw.
 */
package com.velvador.photostudio.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;

public class RectEntry
    extends Entry
{
    public final int width, height;
    /**
     * Reused on every draw call; holds the most recently drawn rectangle.
     */
    public final RectF bounds = new RectF();
    public final PointF origin = new PointF();
    public final int gravity;

    public RectEntry(int width, int height, float ox, float oy, int gravity)
    {
        this.width = width;
        this.height = height;
        this.gravity = gravity;

        origin.set(ox, oy);
    }

    @Override
    public void draw(Path path, int w, int h)
    {
        // -1 means the full size of the overlay
        int width = this.width == -1 ? w : this.width;
        int height = this.height == -1 ? h : this.height;

        float x, y;

        // RIGHT measures origin.x from the right edge: w 1080, origin.x 100 and width 200 give x
        // 780.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
            x = w - origin.x - width;
        else
            x = origin.x;

        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            y = h - origin.y - height;
        else
            y = origin.y;

        bounds.set(x, y, x + width, y + height);
        // Under the even-odd fill the direction does not matter; the rectangle becomes a hole
        // wherever it lies inside the full-view rect.
        path.addRect(bounds, Path.Direction.CCW);
    }
}
