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

	void loadImage(Uri uri, StickerDrawable sticker, OnLoaded onLoaded);

	/** Load callbacks; each has an empty default. */
	abstract class OnLoaded {

		public void onPlaceholder(Uri uri, Drawable placeholder) {
		}

		public void onDrawableLoaded(Uri uri, Drawable drawable) {
		}

		/** Offered a loaded bitmap before it is delivered; returns true when it took the bitmap itself. */
		public boolean interceptBitmap(Uri uri, Bitmap bitmap) {
			return false;
		}

		public void onBitmapLoaded(Uri uri, Bitmap bitmap) {
		}

		/** A frame image; returns true when the frame was used and the view must be redrawn. */
		public boolean onFrameLoaded(Uri uri, Bitmap bitmap) {
			return false;
		}

		public void onLoadFailed(Uri uri, Drawable errorDrawable) {
		}
	}
}
