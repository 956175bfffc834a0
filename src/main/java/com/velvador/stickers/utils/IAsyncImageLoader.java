package com.velvador.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velvador.stickers.controls.StickerDrawable;

/**
 * Loads the images of stickers (pictures, patterns, colours, frames) and reports them through
 * {@link OnLoaded}.
 */
public interface IAsyncImageLoader {

	void load(Uri uri, StickerDrawable sticker, OnLoaded onLoaded);

	default void loadImage(Uri uri, StickerDrawable sticker, OnLoaded onLoaded) {
		load(uri, sticker, onLoaded);
	}

	/**
	 * Load callbacks; each has an empty default, and the narrower ones hand on to the wider:
	 * onImageLoaded to onBitmapLoaded to onLoaded, onRemoteLoaded to onDrawableLoaded,
	 * onPlaceholder to onLoadStarted, onLoadFailed to onFailed.
	 */
	abstract class OnLoaded {

		public void onLoadStarted(Uri uri, Drawable placeholder) {
		}

		public void onPlaceholder(Uri uri, Drawable placeholder) {
			onLoadStarted(uri, placeholder);
		}

		public void onDrawableLoaded(Uri uri, Drawable drawable) {
		}

		public void onRemoteLoaded(Uri uri, Drawable drawable) {
			onDrawableLoaded(uri, drawable);
		}

		/**
		 * Offered a loaded bitmap before it is delivered; returns true when it took the bitmap
		 * itself. interceptBitmap hands on to onPreLoad.
		 */
		public boolean onPreLoad(Uri uri, Bitmap bitmap) {
			return false;
		}

		public boolean interceptBitmap(Uri uri, Bitmap bitmap) {
			return onPreLoad(uri, bitmap);
		}

		public void onLoaded(Uri uri, Bitmap bitmap) {
		}

		public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
			onLoaded(uri, bitmap);
		}

		public void onImageLoaded(Uri uri, Bitmap bitmap) {
			onBitmapLoaded(uri, bitmap);
		}

		/** A frame image; returns true when the frame was used and the view must be redrawn. */
		public boolean onFrameLoaded(Uri uri, Bitmap bitmap) {
			return false;
		}

		public void onFailed(Uri uri, Drawable errorDrawable) {
		}

		public void onLoadFailed(Uri uri, Drawable errorDrawable) {
			onFailed(uri, errorDrawable);
		}
	}
}
