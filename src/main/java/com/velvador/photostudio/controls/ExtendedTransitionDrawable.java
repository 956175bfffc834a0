package com.velvador.photostudio.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Cross-fades from a first drawable to a second one. It keeps the duration it was made with, so
 * callers can start and reverse the transition with the same timing.
 */
public class ExtendedTransitionDrawable extends TransitionDrawable {
	/**
	 * Duration in milliseconds passed to startTransition and reverseTransition.
	 */
	public final int reverseIndex;

	public ExtendedTransitionDrawable(Drawable first, Drawable second, int durationMillis) {
		super(new Drawable[] { first, second });
		reverseIndex = durationMillis;
		// The first layer fades out while the second fades in, so a partly transparent second
		// layer does not show the first through it.
		setCrossFadeEnabled(true);
	}
}
