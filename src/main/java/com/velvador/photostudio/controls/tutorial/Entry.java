/*
 * Base class for the shapes cut out of a tutorial dim; each entry adds itself to a shared Path in
 * draw. Also places toolbar menu circles at fixed dp offsets from the right edge.
 */
package com.velvador.photostudio.controls.tutorial;

import android.content.res.Resources;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import com.velvador.photostudiopro.R;

public abstract class Entry
{
    // Adds this entry's highlighted shape to the overlay path
    public abstract void draw(Path path, int w, int h);

    /**
     * Converts dp to a float pixel count; for example, 48 dp at density 2 gives 96.
     */
    public static float dpToPx(int dp, DisplayMetrics metrics)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static class MenuCircleEntryFactory
    {
        public final float startOffset;
        public final float spacing;
        public final float topOffset;
        public final float radius;

        public MenuCircleEntryFactory(Resources resources)
        {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            spacing = dpToPx(48, metrics);
            // Tablets start 11 dp in from the edge and phones 3 dp.
            startOffset = dpToPx(resources.getBoolean(R.bool.tablet) ? 11 : 3, resources.getDisplayMetrics());
            radius = dpToPx(21, metrics);
            // Centres the circle in a toolbar taller than 56 dp: a 64 dp toolbar gives 8 + 4 = 12
            // dp.
            topOffset = dpToPx(8, metrics) + (resources.getDimensionPixelOffset(R.dimen.toolbar_height) - dpToPx(56, metrics)) / 2f;
        }

        public CircleEntry createCircleEntry(int i)
        {
            // Slot i sits startOffset + i × spacing from the right edge; for example, slot 2 on a
            // phone is 3 + 96 = 99 dp in.
            return new CircleEntry(radius, startOffset + i * spacing, topOffset, Gravity.RIGHT | Gravity.TOP);
        }
    }
}
