/*
 * Builds a looping animation that fades a single surface-variant color down in alpha over ten 75
 * ms frames, then climbs back in 50 ms steps.
 */
package com.velvador.photostudio.controls;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

public class RectAnimDrawable extends AnimationDrawable {
	public RectAnimDrawable(View view) {
		super();
		final int color = MaterialColors.getColor(view, R.attr.colorSurfaceVariant);
		setOneShot(false);
		int count = 10;
		for (int i = 0; i < count; i++) {
			ColorDrawable drawable = new ColorDrawable(color);
			// Integer math: frame 9 gives 255 - 1125/10 = 143, the faintest frame.
			drawable.setAlpha(255 - (i * 0x7D / count));
			addFrame(drawable, 75);
		}
		// Starts at frame 8 so the faintest frame is not shown twice. The same drawable objects
		// are reused, and the loop then wraps to full alpha at frame 0.
		for (int i = count - 2; i >= 0; i--) {
			Drawable d = getFrame(i);
			addFrame(d, 50);
		}
	}
}
