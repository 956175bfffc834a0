package com.velvador.stickers.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * A pattern background: the named pattern's bitmap tiled over the bounds.
 */
public class PatternDrawable extends Drawable {
    public final String patternName;
    public final BitmapDrawable tile;

    public PatternDrawable(String patternName, BitmapDrawable tile) {
        this.patternName = patternName;
        this.tile = tile;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        tile.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        tile.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        tile.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tile.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return tile.getOpacity();
    }
}
