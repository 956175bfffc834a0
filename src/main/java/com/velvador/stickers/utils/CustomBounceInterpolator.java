package com.velvador.stickers.utils;

import android.view.animation.Interpolator;

/**
 * Overshoots the end and settles back with a damped bounce: 1 - e^(-t/a) * cos(f * t).
 */
public class CustomBounceInterpolator implements Interpolator {
	private final double amplitude;
	private final double frequency;

	public CustomBounceInterpolator() {
		this(0.2, 20);
	}

	public CustomBounceInterpolator(double amplitude, double frequency) {
		this.amplitude = amplitude;
		this.frequency = frequency;
	}

	@Override
	public float getInterpolation(float time) {
		return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
	}
}
