/*
 * An image view forced to be square, sized from the smaller positive measured side.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends ForegroundImageView {
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes the width as the height as well.
		super.onSizeChanged(w, w, oldw, oldh);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// For 300x200, w becomes 200. For 0x300, w becomes 300. For 300x0, neither branch runs and
		// w stays 300.
		if (w > 0 && h > 0)
			w = Math.min(w, h);
		else if (w <= h)
			w = h;
		setMeasuredDimension(w, w);
	}

}
