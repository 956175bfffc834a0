/*
 * Carries one finished edit between screens as a Parcelable: the template used, the processing
 * result, the cropped and rotated original and a collage bundle. One helper builds a Glide bitmap
 * request for the original image with a caller-supplied matrix transform. The other builds a
 * request for the result image, capped at the shared loader's image size.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudio.utils.glide.MatrixTransformation;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UtilsCommon;

public class ResultDraw implements Parcelable {

	public static final String TAG = UtilsCommon.makeTag(ResultDraw.class.getSimpleName());
	public static final String EXTRA = ResultDraw.class.getSimpleName();

	public final TemplateModel templateModel;
	public final ProcessingResultEvent result;
	public final CropNRotateModel original;
	public final Bundle collageBundle;

	// constructors

	public ResultDraw(TemplateModel templateModel, ProcessingResultEvent result, CropNRotateModel original, Bundle collageBundle) {
		this.templateModel = templateModel;
		this.result = result;
		this.original = original;
		this.collageBundle = collageBundle;
	}

	@SuppressWarnings("ConstantConditions")
	public ResultDraw(Parcel in, ClassLoader loader) {
		templateModel = in.readParcelable(loader);
		result = in.readParcelable(loader);
		original = in.readParcelable(loader);
		collageBundle = in.readBundle(loader);
	}

	// utils

	public RequestBuilder<Bitmap> getOriginalRequestBuilder(Context context, MatrixTransformation matrixTransformation) {
		// Uses the cached copy unless UtilsCommon.isEmpty reports it empty, and falls back to the
		// source URI otherwise; original must be non-null or this throws.
		Uri uri = UtilsCommon.isEmpty(original.uriPair.cache) ? original.uriPair.source.uri : original.uriPair.cache;
		RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap().load(uri);
		requestBuilder = GlideUtils.applyDownsampling(context, requestBuilder);
		return requestBuilder.transform(matrixTransformation);
	}

	public RequestBuilder<Bitmap> getResultRequestBuilder(Context context) {
		final Uri uri = result.localUri;
		final int size = SimpleAsyncImageLoader.getImageSize(context);
		RequestBuilder<Bitmap> requestBuilder = com.velvador.stickers.utils.GlideUtils.loadBitmap(Glide.with(context), uri);
		// The signature keys Glide's caches on trackingInfo as well as the URI, so a new result
		// written to the same local file does not reuse an older cache entry.
		requestBuilder = requestBuilder
				.apply(UtilsCommon.getPlaceholder(context))
				.diskCacheStrategy(SimpleAsyncImageLoader.diskCacheStrategy)
				.skipMemoryCache(false)
				.override(size)
				.transform(new com.velvador.stickers.utils.GlideUtils.FitCenterOnlyDownscale())
				.signature(new ObjectKey(result.trackingInfo));
		return requestBuilder;
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor: three parcelables,
		// then the bundle.
		dest.writeParcelable(templateModel, flags);
		dest.writeParcelable(result, flags);
		dest.writeParcelable(original, flags);
		dest.writeBundle(collageBundle);
	}

	public static final ClassLoaderCreator<ResultDraw> CREATOR = new ClassLoaderCreator<ResultDraw>() {
		@Override
		public ResultDraw createFromParcel(Parcel parcel) {
			// Delegates to the two-argument form with a null class loader.
			return createFromParcel(parcel, null);
		}

		@Override
		public ResultDraw createFromParcel(Parcel in, ClassLoader loader) {
			return new ResultDraw(in, loader);
		}

		@Override
		public ResultDraw[] newArray(int size) {
			return new ResultDraw[size];
		}
	};
}
