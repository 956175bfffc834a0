package com.velvador.photostudio.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A horizontal line of the given thickness in pixels and color, drawn along the bottom edge of its
 * bounds, e.g. as a divider under a strip.
 */
public class LineDrawable extends Drawable {
	public final int lineHeight;
	public final Paint paint = new Paint();

	public LineDrawable(int lineHeight, int color) {
		this.lineHeight = lineHeight;
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawRect(bounds.left, bounds.bottom - lineHeight, bounds.right, bounds.bottom, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
