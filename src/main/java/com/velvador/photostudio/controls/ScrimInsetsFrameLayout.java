/*
 * Records the system window insets it receives and paints insetForeground in the four edge bands
 * they cover, on top of the children. The insets listener stores the values, informs
 * insetChangeListener and the onInsetsChanged hook, and turns drawing on only when there are
 * insets and a drawable. draw runs after super.draw, so the bands cover child content. Attach and
 * detach bind and unbind the drawable's callback.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvador.photostudiopro.R;

/**
 * FrameLayout which draws system window insets over its background.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	public Drawable insetForeground;

	public Rect insets;

	public Rect drawBounds = new Rect();

	public InsetChangeListener insetChangeListener;

	public ScrimInsetsFrameLayout(Context context) {
		this(context, null);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The style Widget_Design_ScrimInsetsFrameLayout supplies the default when neither the XML
		// nor the theme sets the foreground at index 0.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, R.style.Widget_Design_ScrimInsetsFrameLayout);
		insetForeground = array.getDrawable(0);
		array.recycle();

		// No drawing happens until insets arrive, since there is nothing to paint before then.
		setWillNotDraw(true);

		ViewCompat.setOnApplyWindowInsetsListener(
				this,
				new androidx.core.view.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						// The Rect is created on the first call. A later call with identical
						// insets returns at once, consumed, with no listener call and no redraw.
						if (ScrimInsetsFrameLayout.this.insets == null) {
							ScrimInsetsFrameLayout.this.insets = new Rect();
						} else if (ScrimInsetsFrameLayout.this.insets.left == insets.getSystemWindowInsetLeft()
								&& ScrimInsetsFrameLayout.this.insets.top == insets.getSystemWindowInsetTop()
								&& ScrimInsetsFrameLayout.this.insets.right == insets.getSystemWindowInsetRight()
								&& ScrimInsetsFrameLayout.this.insets.bottom == insets.getSystemWindowInsetBottom())
							return insets.consumeSystemWindowInsets();

						ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
						// The listener gets the same Rect instance that later changes overwrite in
						// place.
						if(ScrimInsetsFrameLayout.this.insetChangeListener != null)
							ScrimInsetsFrameLayout.this.insetChangeListener.onInsetsChanged(ScrimInsetsFrameLayout.this.insets);
						onInsetsChanged();

						// We need to request a re-draw now that we have the insets
						setWillNotDraw(insets.getSystemWindowInsets().equals(Insets.NONE)
								|| insetForeground == null);
						ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);

						// Consuming stops the children from also receiving the system window
						// insets.
						return insets.consumeSystemWindowInsets();
					}
				}
		);
	}

	public void onInsetsChanged() {

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null) {
			int sc = canvas.save();
			// Offsets by the scroll position so the bands stay on the visible edges when the
			// content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			drawBounds.set(0, 0, width, insets.top);
			insetForeground.setBounds(drawBounds);
			insetForeground.draw(canvas);

			// Bottom
			drawBounds.set(0, height - insets.bottom, width, height);
			insetForeground.setBounds(drawBounds);
			insetForeground.draw(canvas);

			// Left
			drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side bands span only between the top and bottom bands, so the corners are
			// painted once.
			insetForeground.setBounds(drawBounds);
			insetForeground.draw(canvas);

			// Right
			drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			insetForeground.setBounds(drawBounds);
			insetForeground.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetForeground != null) {
			// Lets the drawable's invalidations reach this view. Clearing it on detach drops the
			// drawable's link to the view.
			insetForeground.setCallback(this);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetForeground != null) {
			insetForeground.setCallback(null);
		}
	}

	public void setInsetChangeListener(InsetChangeListener insetChangeListener) {
		this.insetChangeListener = insetChangeListener;
	}

	public interface InsetChangeListener {
		void onInsetsChanged(Rect insets);
	}
}
