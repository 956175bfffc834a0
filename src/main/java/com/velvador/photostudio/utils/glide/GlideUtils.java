/*
 * Glide helpers for this app: chained fallback requests for list items, a decode-size cap chosen
 * by device class, blocking size probes, saving a decoded bitmap to a file, and request listeners
 * that adjust the target view. loadInto drives buildFallbackRequest, which chains up to three URIs
 * as error requests and attaches the caller's item listener through
 * InternalOnRecyclerItemImageLoadListener. applyDownsampling and saveToFileTransformed both branch
 * on Utils.isHighEndDevice. High-end devices decode at least a size near the screen's short side.
 * Other devices decode at most a capped size. fetchSize and saveToFileTransformed wait on a Glide
 * future, so they block the calling thread until the load ends.
 */
package com.velvador.photostudio.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class GlideUtils extends com.velvador.stickers.utils.GlideUtils {

	public static final String TAG = UtilsCommon.getTag(GlideUtils.class.getSimpleName());

	/**
	 * Decodes the model as a Size instead of pixels. With no disk cache and the memory cache
	 * skipped, every call reads the source again.
	 */
	public static RequestBuilder<Size> sizeRequest(final Context context) {
		return Glide.with(context).as(Size.class).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
	}

	// Each further non-empty uri becomes the fallback request of the previous one
	public static RequestBuilder<Bitmap> buildFallbackRequest(final RequestManager requestManager, final Uri uri1,
															  final Uri uri2, final Uri uri3, final Drawable errorDrawable, final OnRecyclerItemImageLoadListener onRecyclerItemImageLoadListener, final Uri columnUri, final Key signature) {
		// The capacity is three because at most three URIs can be kept.
		final ArrayList<Uri> uris = new ArrayList<>(3);
		// Empty URIs are dropped and later ones move forward. For example, an empty uri1 with uri2
		// and uri3 set gives the list [uri2, uri3].
		if (!UtilsCommon.isEmpty(uri1)) {
			uris.add(uri1);
		}
		if (!UtilsCommon.isEmpty(uri2)) {
			uris.add(uri2);
		}
		if (!UtilsCommon.isEmpty(uri3)) {
			uris.add(uri3);
		}

		switch (uris.size()) {
			// With no usable URI, null tells loadInto to show the error drawable itself, because
			// no request exists.
			case 0: {
				return null;
			}
			default: {
				// RESOURCE caches the center-cropped result on disk, not the source data.
				RequestBuilder<Bitmap> requestBuilder = requestManager.asBitmap().load(uris.get(0)).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop();
				// The signature is set only on the first request. Recursive calls pass null, so
				// fallback requests keep Glide's default key for their URI.
				if (signature != null) requestBuilder.signature(signature);
				if (uris.size() == 1) {
					// Only the last request in the chain carries the error drawable and the item
					// listener, so listener callbacks come from that request. With [uri2, uri3],
					// the uri2 request falls back to a uri3 request that holds both.
					requestBuilder.error(errorDrawable).listener(new InternalOnRecyclerItemImageLoadListener(columnUri, onRecyclerItemImageLoadListener));
				} else {
					// Recurses with the remaining one or two URIs. The third argument is always
					// null, so three URIs give two levels of recursion: (uri2, uri3) and then
					// (uri3).
					requestBuilder.error(buildFallbackRequest(requestManager, uris.get(1), uris.size() > 2 ? uris.get(2) : null, null, errorDrawable, onRecyclerItemImageLoadListener, columnUri, null));
				}
				return requestBuilder;
			}
		}
	}

	public static void loadInto(final RequestManager requestManager, final Uri uri1,
								final Uri uri2, final Uri uri3, final ImageView target, final Drawable errorDrawable, final OnRecyclerItemImageLoadListener onRecyclerItemImageLoadListener, final Uri columnUri, final Key signature) {
		final RequestBuilder<Bitmap> requestBuilder = buildFallbackRequest(requestManager, uri1, uri2, uri3, errorDrawable, onRecyclerItemImageLoadListener, columnUri, signature);
		// A null builder means every URI was empty and Glide never runs. The error drawable is set
		// directly, failure is reported for columnUri, and the event is logged.
		if (requestBuilder == null) {
			if (errorDrawable != null) {
				target.setImageDrawable(errorDrawable);
			}
			if (onRecyclerItemImageLoadListener != null) {
				onRecyclerItemImageLoadListener.onImageLoadFailed(columnUri);
			}
			// Logging with an exception keeps a stack trace that shows the caller that passed no
			// URI.
			Log.e(TAG, "", new IllegalArgumentException("uri = null"));
		} else {
			requestBuilder.into(target);
		}
	}

	/**
	 * Sets one square override size from the display. On high-end devices it is the short screen
	 * side clamped to 720..1080, used with AT_LEAST: 1080x2340 gives 1080 and 600x1024 gives 720.
	 * Elsewhere it is the long side capped at 1024 on low-memory devices or 2048 otherwise, used
	 * with AT_MOST: 1080x2340 gives 2048.
	 */
	@NonNull
	public static RequestBuilder<Bitmap> applyDownsampling(final Context context, final RequestBuilder<Bitmap> requestBuilder) {
		final boolean isHighEndDevice = Utils.isHighEndDevice(context);
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final int result;
		if (isHighEndDevice) {
			final int grid = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
			final int sattenedGrid = Math.max(720, grid);
			result = Math.min(sattenedGrid, 1080);
		} else {
			int cap = UtilsCommon.isLowMemoryDevice(context) ? 1024 : 2048;
			final int grid = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
			// When the metrics report no size, the cap alone is used instead of override(0).
			if (grid > 0) {
				result = Math.min(cap, grid);
			} else {
				result = cap;
			}
		}
		// The memory cache is skipped and only the source data is cached on disk, so a later
		// request with different sizing decodes again from the cached source.
		return requestBuilder
				.override(result)
				.downsample(isHighEndDevice ? DownsampleStrategy.AT_LEAST : DownsampleStrategy.AT_MOST)
				.apply(UtilsCommon.getDecodeFormat(context))
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.DATA);
	}

	/**
	 * Blocks until the size decode finishes. Any Throwable, including interruption, is printed and
	 * reported to analytics, and the method returns null.
	 */
	public static @Nullable
	Size fetchSize(final Context context, final Uri uri) {
		try {
			return sizeRequest(context).load(uri).submit().get();
		} catch (Throwable e) {
			e.printStackTrace();
			AnalyticsUtils.reportException(e, context);
		}
		return null;
	}

	/**
	 * <pre>
	 * Blocking method.
	 * It saves the image to outFile and returns the size recorded by the downsample strategy.
	 * </pre>
	 */
	public static Size saveToFile(final Context context, final Uri uri, final File outFile, final DiskCacheStrategy diskCacheStrategy, final Bitmap.CompressFormat compressFormat) throws ExecutionException, InterruptedException, IOException {
		return saveToFileTransformed(context, uri, outFile, diskCacheStrategy, null, compressFormat);
	}

	/**
	 * The caller's transformation, if given, runs after the downscale transformation, so it sees
	 * the already reduced bitmap.
	 */
	public static Size saveToFileTransformed(final Context context, final Uri uri, final File outFile, final DiskCacheStrategy diskCacheStrategy, final BitmapTransformation transformation, final Bitmap.CompressFormat compressFormat) throws ExecutionException, InterruptedException, IOException {
		final int tooBigSize;
		final SizedDownsampleStrategy downsampleStrategy;
		final BitmapTransformation downsampleTransformation;
		// High-end devices target 1080 with AT_LEAST, so the smaller side stays at or above it.
		// Others use a device-computed cap with AT_MOST, so both sides fit inside it.
		if (Utils.isHighEndDevice(context)) {
			tooBigSize = 1080;
			downsampleTransformation = new MinSizeOnlyDownscale();
			// A new strategy is made on each call because its size field is the value this method
			// returns.
			downsampleStrategy = new SizedDownsampleStrategy(DownsampleStrategy.AT_LEAST);
		} else {
			tooBigSize = Utils.computeMaxImageSize(context);
			downsampleTransformation = new FitCenterOnlyDownscale();
			downsampleStrategy = new SizedDownsampleStrategy(DownsampleStrategy.AT_MOST);
		}
		// submit asks for a square bound of tooBigSize. PREFER_ARGB_8888 keeps full color for the
		// file, and skipMemoryCache keeps this large bitmap out of the memory cache.
		final FutureTarget<Bitmap> futureTarget = Glide
				.with(context)
				.asBitmap()
				.load(uri)
				.downsample(downsampleStrategy)
				.format(DecodeFormat.PREFER_ARGB_8888)
				.transform(transformation != null ? new BitmapTransformation[]{downsampleTransformation, transformation} : new BitmapTransformation[]{downsampleTransformation})
				.diskCacheStrategy(diskCacheStrategy)
				.skipMemoryCache(true)
				.submit(tooBigSize, tooBigSize);
		FileOutputStream fileOutputStream = null;
		try {
			// Blocks here. A load failure surfaces as ExecutionException, and the finally block
			// still closes and clears.
			final Bitmap bitmap = futureTarget.get();
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();

			fileOutputStream = new FileOutputStream(outFile);

			final int quality;
			// A null compressFormat throws NullPointerException here, after outFile has already
			// been opened.
			switch (compressFormat) {
				case PNG:
					// PNG is lossless and Android ignores its quality value. The lossy formats get
					// 75.
					quality = 100;
					break;
				default:
					quality = 75;
			}
			bitmap.compress(compressFormat, quality, fileOutputStream);
		} finally {
			// The stream is closed even if compress threw. Clearing the future target hands the
			// bitmap back to Glide, so the bitmap must not be used after this method.
			UtilsCommon.closeSilently(fileOutputStream);
			Glide.with(context).clear(futureTarget);
		}
		return downsampleStrategy.size;
	}

	/**
	 * Returns LOW for most calls and NORMAL for an occasional one, so some items load ahead of the
	 * rest. callCount counts LOW results since the last NORMAL, and lastBucket holds the bucket
	 * that last got NORMAL.
	 */
	public static class PriorityRandomizer {
		public final Random random = new Random();
		public int callCount = 0;
		public int lastBucket = -1;
		public final int period;

		public PriorityRandomizer(final int period) {
			this.period = period;
		}

		public Priority nextPriority(final int bucket) {
			// period must be positive, because zero makes both the modulo and nextInt throw. A
			// negative bucket gives a negative normalizedBucket.
			final int normalizedBucket = bucket % period;
			// Parsed as (new bucket && a 1-in-period draw) ? callCount > 1 : callCount > period +
			// 2. A random hit on a new bucket gets NORMAL after at least two LOWs. Otherwise
			// NORMAL is forced: with period 4, after seven LOWs in a row the eighth call returns
			// NORMAL.
			final boolean shouldPrioritize = lastBucket != normalizedBucket && random.nextInt(period) % period == 0 ? callCount > 1 : callCount > period + 2;
			// NORMAL resets the counter and records the bucket. LOW increments the counter and
			// leaves lastBucket as it was.
			callCount = shouldPrioritize ? 0 : callCount + 1;
			lastBucket = shouldPrioritize ? normalizedBucket : lastBucket;
			return shouldPrioritize ? Priority.NORMAL : Priority.LOW;
		}
	}

	/**
	 * columnUri identifies the item as passed to loadInto. onImageLoaded also receives the URI
	 * that actually produced the image.
	 */
	public interface OnRecyclerItemImageLoadListener {
		void onImageLoaded(final Uri columnUri, final Uri uri);

		void onImageLoadFailed(final Uri columnUri);
	}

	/**
	 * Adapts Glide callbacks to OnRecyclerItemImageLoadListener. Returning false from both methods
	 * lets Glide go on to set the resource or the error drawable on the target.
	 */
	public static class InternalOnRecyclerItemImageLoadListener implements RequestListener<Bitmap> {
		public final Uri uri;
		public final OnRecyclerItemImageLoadListener listener;

		public InternalOnRecyclerItemImageLoadListener(final Uri uri, final OnRecyclerItemImageLoadListener listener) {
			this.uri = uri;
			this.listener = listener;
		}

		@Override
		public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
			if (listener != null) listener.onImageLoadFailed(uri);
			return false;
		}

		@Override
		public boolean onResourceReady(final Bitmap resource, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
			// A null listener is allowed. Only Uri models are reported, because the callback
			// passes on the loaded URI.
			if (listener != null && model instanceof Uri) listener.onImageLoaded(uri, (Uri) model);
			return false;
		}
	}

	/**
	 * Switches the ImageView scale type by outcome: centerCropFitXy crops a loaded image but
	 * stretches the error drawable. The raw RequestListener type lets one instance serve any
	 * resource type.
	 */
	public static class ScaleTypeRequestListener implements RequestListener {

		/**
		 * These shared instances hold only final fields, so one object can serve many requests.
		 */
		public static final ScaleTypeRequestListener centerCropFitXy = new ScaleTypeRequestListener(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.FIT_XY);
		public static final ScaleTypeRequestListener fitCenterFitXy = new ScaleTypeRequestListener(ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_XY);

		public final ImageView.ScaleType successScaleType;
		public final ImageView.ScaleType failureScaleType;

		public ScaleTypeRequestListener(final ImageView.ScaleType successScaleType, final ImageView.ScaleType failureScaleType) {
			this.successScaleType = successScaleType;
			this.failureScaleType = failureScaleType;
		}

		@Override
		public boolean onLoadFailed(final GlideException e, final Object model, final Target target, final boolean isFirstResource) {
			// Only image view targets expose their view. A view with a dead context is left alone,
			// and returning false keeps Glide's normal failure handling.
			if (target instanceof ImageViewTarget) {
				final View view = ((ImageViewTarget) target).getView();
				if (view instanceof ImageView && !UtilsCommon.isContextDead(view.getContext())) {
					((ImageView) view).setScaleType(failureScaleType);
				}
			}
			return false;
		}


		@Override
		public boolean onResourceReady(final Object resource, final Object model, final Target target, final DataSource dataSource, final boolean isFirstResource) {
			if (target instanceof ImageViewTarget) {
				final View view = ((ImageViewTarget) target).getView();
				if (view instanceof ImageView && !UtilsCommon.isContextDead(view.getContext())) {
					((ImageView) view).setScaleType(successScaleType);
				}
			}
			return false;
		}
	}

	/**
	 * Recovers failed loads of android.resource URIs by reading the drawable straight from the
	 * named package's resources.
	 */
	public static class AndroidResRequestListener implements RequestListener<Drawable> {

		@Override
		public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
			if (target instanceof ImageViewTarget && model instanceof Uri) {
				final View view = ((ImageViewTarget<Drawable>) target).getView();
				if (view instanceof ImageView && !UtilsCommon.isContextDead(view.getContext())) {
					final Uri uri = (Uri) model;
					// The host is taken as the package name and the last path segment as a numeric
					// resource id. A non-numeric segment throws NumberFormatException, which is
					// caught, and the method falls through to false.
					if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
						final String packageName = uri.getHost();
						if (!TextUtils.isEmpty(packageName)) {
							try {
								final Resources resources = view.getContext().getPackageManager().getResourcesForApplication(packageName);
								((ImageView) view).setImageDrawable(resources.getDrawable(Integer.valueOf(uri.getLastPathSegment())));
								// Returning true marks the failure as handled, so Glide does not
								// put its error drawable over the one just set.
								return true;
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
			return false;
		}


		@Override
		public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
			return false;
		}
	}

	/**
	 * Gives the target view an oval outline once a resource of any type is ready. A failed load
	 * leaves the view untouched.
	 */
	public static class OvalOutlineOnLoadSetter<TranscodeType> implements RequestListener<TranscodeType> {

		public final ViewOutlineProvider outlineProvider;
		/**
		 * One provider is shared by every setter. It reads the view's current width and height
		 * each time the outline is computed, so the oval follows later size changes.
		 */
		public static final Object sharedOutlineProvider = new ViewOutlineProvider() {
			@Override
			public void getOutline(final View view, final Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		};

		public OvalOutlineOnLoadSetter() {
			this.outlineProvider = (ViewOutlineProvider) sharedOutlineProvider;
		}

		@Override
		public boolean onLoadFailed(final GlideException e, final Object model, final Target<TranscodeType> target, final boolean isFirstResource) {
			return false;
		}

		@Override
		public boolean onResourceReady(final TranscodeType resource, final Object model, final Target<TranscodeType> target, final DataSource dataSource, final boolean isFirstResource) {
			final View view;
			// Both Glide view target kinds expose their view. Any other target is passed over by
			// returning false.
			if (target instanceof ViewTarget) {
				view = ((ViewTarget<?, ?>) target).getView();
			} else if (target instanceof CustomViewTarget) {
				view = ((CustomViewTarget<?, ?>) target).getView();
			} else {
				return false;
			}
			if (UtilsCommon.isViewDead(view)) {
				// For a dead view, returning true stops Glide from delivering the resource to the
				// target.
				return true;
			}
			view.setOutlineProvider(outlineProvider);
			return false;
		}
	}

}
