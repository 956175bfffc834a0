package com.velvador.stickers.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.stickers.gif.GifToMp4Converter;
import com.velvador.stickers.models.Size;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide requests of the stickers library: requests keyed by a signature that changes when a
 * local file changes, and transformations that only ever shrink an image.
 */
public class GlideUtils {
	private static final Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * The cache signature of an image: the uri, plus the modification time for a local file, so a
	 * file rewritten under the same name is loaded again.
	 */
	public static ObjectKey getSignature(Uri uri) {
		String key = String.valueOf(uri);
		if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
			key += "@" + new File(uri.getPath()).lastModified();
		}
		return new ObjectKey(key);
	}

	/** Converts a GIF into an MP4 file no larger than maxSize; returns when the file is written. */
	public static void generateVideoFromGifAsync(Context context, Uri gifUri, String outputPath, android.util.Size maxSize) throws IOException {
		new GifToMp4Converter().generateMP4(context, gifUri, outputPath, maxSize.getWidth(), maxSize.getHeight());
	}

	public static RequestBuilder<Drawable> load(RequestManager requestManager, Uri uri) {
		return requestManager.load(uri).signature(getSignature(uri));
	}

	public static RequestBuilder<Bitmap> loadBitmap(RequestManager requestManager, Uri uri) {
		return requestManager.asBitmap().load(uri).signature(getSignature(uri));
	}

	/**
	 * A transformation with no settings: all of one class are equal, and the class name is its
	 * cache key.
	 */
	private abstract static class NamedTransformation extends BitmapTransformation {
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass();
		}

		@Override
		public int hashCode() {
			return getClass().getName().hashCode();
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
			messageDigest.update(getClass().getName().getBytes(CHARSET));
		}
	}

	/** Fits the image into the requested size, but never enlarges it. */
	public static class FitCenterOnlyDownscale extends NamedTransformation {
		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
			if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
				return toTransform;
			}
			return TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
		}
	}

	/**
	 * Shrinks the image so that its shorter side is the requested size (the larger of the two
	 * requested sides), but never enlarges it.
	 */
	public static class MinSizeOnlyDownscale extends NamedTransformation {
		@Override
		protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
			final int minSide = Math.min(toTransform.getWidth(), toTransform.getHeight());
			final int target = Math.max(outWidth, outHeight);
			if (minSide <= target) {
				return toTransform;
			}
			final float scale = target / (float) minSide;
			final int width = Math.max(1, Math.round(toTransform.getWidth() * scale));
			final int height = Math.max(1, Math.round(toTransform.getHeight() * scale));
			return TransformationUtils.fitCenter(pool, toTransform, width, height);
		}
	}

	/**
	 * A downsample strategy that behaves like the one it wraps and records the size of the
	 * source image it was asked about, in {@link #size}.
	 */
	public static class SizedDownsampleStrategy extends DownsampleStrategy {
		public final DownsampleStrategy strategy;
		public volatile Size size;

		public SizedDownsampleStrategy(DownsampleStrategy strategy) {
			this.strategy = strategy;
		}

		@Override
		public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
			size = new Size(sourceWidth, sourceHeight);
			return strategy.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
		}

		@Override
		public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
			return strategy.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
		}
	}
}
