/*
 * Rounded square cutout whose position is measured from the edges chosen by gravity, so it follows
 * the overlay's current size each time draw runs.
 */
package com.velvador.photostudio.controls.tutorial;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Gravity;

public class FabEntry
    extends Entry
{
    public final float size;
    public final float cornerRadius;
    public final int gravity;

    /**
     * Despite its name, this holds the offset of the square's near corner from the gravity edges,
     * not its middle.
     */
    public final PointF center = new PointF();

    public FabEntry(float size, float cornerRadius, float cx, float cy, int gravity)
    {
        this.gravity = gravity;
        this.size = size;
        this.cornerRadius = cornerRadius;

        center.set(cx, cy);

    }

    /**
     * Takes dp values and builds a 56 dp square with a 16 dp corner radius.
     */
    public FabEntry(DisplayMetrics metrics, int cx, int cy, int gravity)
    {
        this(dpToPx(56, metrics), dpToPx(16, metrics), dpToPx(cx, metrics), dpToPx(cy, metrics), gravity);
    }

    @Override
    public void draw(Path path, int w, int h)
    {
        float cx, cy;
        // With RIGHT gravity the offset counts from the right edge: w 1080, center.x 32 and size
        // 112 give a left edge of 936. Without LEFT or RIGHT, the square is offset from the
        // horizontal middle.
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
            cx = w - center.x - size;
        else if ((gravity & Gravity.LEFT) == Gravity.LEFT)
            cx = center.x;
        else
            cx = w / 2 - center.x - size;

        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            cy = h - center.y - size;
        else
            cy = center.y;

        path.addRoundRect(cx, cy, cx + size, cy + size, cornerRadius, cornerRadius, Path.Direction.CW);
    }
}
