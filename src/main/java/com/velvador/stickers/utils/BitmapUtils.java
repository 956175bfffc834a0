package com.velvador.stickers.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velvador.stickers.models.Layout;
import com.velvador.stickers.models.Size;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sizes of images and of result layouts.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/** Width and height of the image file, read from its header only. */
	public static Size getImageSize(String path) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Can't decode image size: " + path);
		}
		return new Size(options.outWidth, options.outHeight);
	}

	/** Width and height of the image at the uri, read from its header only. */
	public static Size getImageSize(ContentResolver resolver, Uri uri) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final InputStream in = resolver.openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(String.valueOf(uri));
		}
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			UtilsCommon.closeSilently(in);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Can't decode image size: " + uri);
		}
		return new Size(options.outWidth, options.outHeight);
	}

	/**
	 * A layout of the given width/height ratio whose shorter side is size, shrunk so that its
	 * longer side is at most maxSide. E.g. size 1080 and ratio 0.75 give 1080x1440.
	 */
	public static Layout calculateLayout(int size, float ratio, int maxSide) {
		if (ratio <= 0 || Float.isNaN(ratio) || Float.isInfinite(ratio)) {
			ratio = 1f;
		}
		final float width = ratio >= 1 ? size * ratio : size;
		final float height = ratio >= 1 ? size : size / ratio;
		return new Layout(width, height, maxSide);
	}

	/**
	 * The side to load each image sticker at, so that all of them fit in memory together: the
	 * result size for one sticker, shrinking with the square root of the count (half the size
	 * for four stickers), never below 256.
	 */
	public static int calcImageSize(int resultSize, int imageStickerCount) {
		if (imageStickerCount <= 1) return resultSize;
		return Math.max(256, (int) (resultSize / Math.sqrt(imageStickerCount)));
	}

	public static boolean compress(Bitmap bitmap, OutputStream out, Bitmap.CompressFormat format, int quality) {
		return bitmap.compress(format, quality, out);
	}
}
