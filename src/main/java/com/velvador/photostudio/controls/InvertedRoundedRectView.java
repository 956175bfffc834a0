package com.velvador.photostudio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Paints its whole area in one color except a rounded rectangle of its own size, so only the
 * corners outside the rounding are filled. Laid over content, it gives that content round corners.
 */
public class InvertedRoundedRectView extends View {
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path path = new Path();
	public final RectF rect = new RectF();
	public float radius;

	public InvertedRoundedRectView(Context context) {
		super(context);
	}

	public InvertedRoundedRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InvertedRoundedRectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setRadius(float radius) {
		this.radius = radius;
		updatePath(getWidth(), getHeight());
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePath(w, h);
	}

	public final void updatePath(int w, int h) {
		path.reset();
		// The outer rectangle minus the rounded one: with even-odd filling only the corners remain.
		path.setFillType(Path.FillType.EVEN_ODD);
		rect.set(0, 0, w, h);
		path.addRect(rect, Path.Direction.CW);
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
	}

	@Override
	public void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}
}
