package com.velvador.photostudio.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * An image view that draws a foreground drawable (for example a selector) over its image, on every
 * API level.
 */
public class ForegroundImageView extends AppCompatImageView {
	public Drawable supportForeground;

	public ForegroundImageView(Context context) {
		super(context);
	}

	public ForegroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSupportForeground(Drawable drawable) {
		if (supportForeground == drawable)
			return;
		if (supportForeground != null) {
			supportForeground.setCallback(null);
			unscheduleDrawable(supportForeground);
		}
		supportForeground = drawable;
		if (drawable != null) {
			drawable.setCallback(this);
			if (drawable.isStateful())
				drawable.setState(getDrawableState());
			drawable.setBounds(0, 0, getWidth(), getHeight());
		}
		invalidate();
	}

	/** Sets the foreground from a drawable resource; 0 removes it. */
	public void setSupportForegroundResource(int resId) {
		setSupportForeground(resId != 0 ? ContextCompat.getDrawable(getContext(), resId) : null);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (supportForeground != null)
			supportForeground.setBounds(0, 0, w, h);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		super.draw(canvas);
		if (supportForeground != null)
			supportForeground.draw(canvas);
	}

	@Override
	public boolean verifyDrawable(@NonNull Drawable who) {
		return super.verifyDrawable(who) || who == supportForeground;
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		if (supportForeground != null && supportForeground.isStateful())
			supportForeground.setState(getDrawableState());
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (supportForeground != null)
			supportForeground.jumpToCurrentState();
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if (supportForeground != null)
			supportForeground.setHotspot(x, y);
	}
}
