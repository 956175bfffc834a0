package com.velvador.stickers.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.Option;

/**
 * Display size, measured once per process (see BaseActivity) and kept in static fields. Until an
 * activity measures the real display, the values come from the system resources' metrics.
 * Sizes are in pixels; factors are relative to a 1080x1920 reference display.
 */
public final class DisplayDimension {
	/** Reference display the stroke widths and text scales are tuned for. */
	public static final float BASE_SHORT_SIDE = 1080f;
	public static final float BASE_LONG_SIDE = 1920f;

	/** Glide option: the side, in pixels, a preview is requested at (0 leaves the size as is). */
	public static final Option<Integer> OPTION = Option.memory("com.velvador.stickers.utils.DisplayDimension.PreviewSide", 0);

	public static boolean initialized;

	/** Width and height as the display was measured (the orientation of that moment). */
	public static int width, height;
	public static int screenWidth, screenHeight;
	public static int DISPLAY_WIDTH, DISPLAY_HEIGHT;

	/** Sides independent of orientation. */
	public static int longerSide, shorterSide;
	public static int longSide, shortSide;
	public static int maxDimension, screenSize;

	/** The shorter side: the size of a full-width square, e.g. a sticker drawn at display scale. */
	public static int size, displaySize, drawableSize;
	public static float baseSize;

	/** Shorter side over 1080 and longer side over 1920, e.g. 0.5 and 0.5 for a 540x960 display. */
	public static float widthFactor = 1f, heightFactor = 1f;
	/** The shorter side in pixels: a brush width in pixels is drawn as is on an image that spans it. */
	public static float scaleFactor = 1f;

	/** Diagonal in inches. */
	public static float screenInches;

	static {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		storeMetrics(metrics, metrics.widthPixels, metrics.heightPixels);
	}

	private DisplayDimension() {
	}

	public static void storeMetrics(DisplayMetrics metrics, int w, int h) {
		width = screenWidth = DISPLAY_WIDTH = w;
		height = screenHeight = DISPLAY_HEIGHT = h;
		longerSide = longSide = maxDimension = screenSize = Math.max(w, h);
		shorterSide = shortSide = size = displaySize = drawableSize = Math.min(w, h);
		baseSize = Math.max(1, shorterSide);
		widthFactor = shorterSide > 0 ? shorterSide / BASE_SHORT_SIDE : 1f;
		heightFactor = longerSide > 0 ? longerSide / BASE_LONG_SIDE : 1f;
		scaleFactor = baseSize;
		if (metrics != null && metrics.xdpi > 0 && metrics.ydpi > 0) {
			double x = w / (double) metrics.xdpi;
			double y = h / (double) metrics.ydpi;
			screenInches = (float) Math.sqrt(x * x + y * y);
		}
	}
}
