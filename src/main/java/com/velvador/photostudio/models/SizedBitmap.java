/*
 * Pairs a bitmap with a size so the pair can be compared and hashed as one value.
 */
package com.velvador.photostudio.models;

import android.graphics.Bitmap;

import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

public class SizedBitmap {

	public static final String TAG = UtilsCommon.makeTag(SizedBitmap.class.getSimpleName());

	public final Bitmap bitmap;
	public final Size size;

	public SizedBitmap(Bitmap bitmap, Size size) {
		this.bitmap = bitmap;
		this.size = size;
	}

	/**
	 * Bitmaps match only by reference, while sizes match by equals; the identity-based hashCode
	 * stays consistent because equal instances share the same bitmap.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SizedBitmap)) return false;

		final SizedBitmap bitmap1 = (SizedBitmap) o;

		//noinspection RedundantIfStatement
		if (bitmap != bitmap1.bitmap || (size == null ? bitmap1.size != null : !size.equals(bitmap1.size))) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(bitmap);
	}

}
