/*
 * A solid-colour drawable whose HSV brightness can be changed through setValue, starting from the
 * colour it was built with.
 */
package com.velvador.stickers.controls;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

import com.velvador.stickers.models.Adjustable;

public class AdjustColorDrawable extends PaintDrawable implements Adjustable {

    /**
     * This scratch buffer is reused by setValue.
     */
    public final float[] hsv = new float[3];
    public final int color;
    public final float originalValue;
    public float value;

    public AdjustColorDrawable(int color) {
        super(color);

        this.color = color;
        Color.colorToHSV(color, hsv);
        // Keeps the starting brightness so that setValue can restore it.
        originalValue = hsv[2];
        float valueMin = originalValue - 0.25f;
        float valueMax = originalValue + 0.25f;
        valueMin = Math.max(0, Math.min(1, valueMin));
        valueMax = Math.max(0, Math.min(1, valueMax));

        float adjustValuePercents = 1;
        float adjustValue = (valueMax - valueMin) * (adjustValuePercents * 0.01f) * 4f;
        boolean reachValueMin = originalValue < adjustValue;
        boolean reachValueMax = originalValue > 1 - adjustValue;
    }

    @Override
    public void setValue(float value) {
        // Float.MIN_VALUE acts as a reset to the original brightness. The hue and saturation are
        // recomputed from the original colour each time, so repeated calls don't build on one
        // another.
        this.value = value == Float.MIN_VALUE ? originalValue : value;
        Color.colorToHSV(color, hsv);
        hsv[2] = this.value;
        getPaint().setColor(Color.HSVToColor(hsv));
    }
}
