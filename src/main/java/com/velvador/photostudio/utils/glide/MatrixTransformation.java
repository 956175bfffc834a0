/*
 * A Glide bitmap transformation that renders the image onto a canvas of a fixed result size. It
 * draws a white fill, then an optional blurred copy stretched behind, then the source, optionally
 * cropped, mapped through the stored original-to-result matrix. The matrix values, result size and
 * blur flag all feed both the disk cache key and equals, so together they decide cache reuse.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.models.OriginalToResultMatrix;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class MatrixTransformation extends BitmapTransformation {

	public static final byte[] ID_BYTES = "MatrixTransformation.com.velvador.photostudio.utils".getBytes(Key.CHARSET);
	public final OriginalToResultMatrix originalToResultMatrix;
	/**
	 * Built once from originalToResultMatrix.getMatrix(). The cache key reads the same values
	 * again.
	 */
	public Matrix matrix;
	public Size size;
	public boolean blurResult;

	public MatrixTransformation(final OriginalToResultMatrix originalToResultMatrix, final Size size, final boolean blurResult) {
		this.originalToResultMatrix = originalToResultMatrix;
		this.size = size;
		this.blurResult = blurResult;
		matrix = new Matrix();
		matrix.setValues(originalToResultMatrix.getMatrix());
	}

	@Override
	public void updateDiskCacheKey(final MessageDigest messageDigest) {
		messageDigest.update(ID_BYTES);
		final float[] matrix = originalToResultMatrix.getMatrix();
		// The 48 bytes hold three ints and nine floats (12 + 36), so getMatrix must supply at
		// least nine values.
		final ByteBuffer buffer = ByteBuffer
				.allocate(48)
				.putInt(this.size.width)
				.putInt(this.size.height)
				.putInt(blurResult ? 1 : 0)
				.putFloat(matrix[0])
				.putFloat(matrix[1])
				.putFloat(matrix[2])
				.putFloat(matrix[3])
				.putFloat(matrix[4])
				.putFloat(matrix[5])
				.putFloat(matrix[6])
				.putFloat(matrix[7])
				.putFloat(matrix[8]);
		messageDigest.update(buffer.array());
	}

	@Override
	public Bitmap transform(final @NonNull BitmapPool pool, final @NonNull Bitmap toTransform, final int outWidth, final int outHeight) {
		final Size size = this.size;
		final int w = size.width;
		final int h = size.height;
		final RectF originalCrop = originalToResultMatrix.getOriginalCrop();
		final Rect srcRect;
		// Crop edges are fractions of the decoded bitmap. Left and top round down and right and
		// bottom round up, so partial pixels stay in: right 0.7555 on width 1000 gives 756.
		if (originalCrop == null) {
			srcRect = new Rect(0, 0, toTransform.getWidth(), toTransform.getHeight());
		} else {
			srcRect = new Rect(
					(int) Math.floor(originalCrop.left  * toTransform.getWidth()),
					(int) Math.floor(originalCrop.top   * toTransform.getHeight()),
					(int)  Math.ceil(originalCrop.right  * toTransform.getWidth()),
					(int)  Math.ceil(originalCrop.bottom * toTransform.getHeight())
			);
		}
		final byte[] imageBytes = Crop.ID_BYTES;
		// The output is size.width by size.height, whatever outWidth and outHeight are. It uses
		// the source config, or ARGB_8888 when that is null.
		final Bitmap croppedBitmap = pool.get(w, h, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		Canvas resultCanvas = new Canvas(croppedBitmap);
		resultCanvas.drawColor(Color.WHITE);
		if (originalToResultMatrix.getResultCrop() != null && blurResult) {
			final float div = 100f;
			// Scales so the smaller side becomes 100 pixels, which keeps the blur cheap before it
			// is stretched to full size. For example, w 1080 and h 1920 give minSize 10.8, tw 100
			// and th 177.
			final float minSize = Math.min(w / div, h / div);
			final int tw = (int) (w / minSize);
			final int th = (int) (h / minSize);

			final Bitmap blured = pool.get(tw, th, Bitmap.Config.ARGB_8888);
			new Canvas(blured).drawBitmap(toTransform, srcRect, new RectF(0, 0, tw, th), paint);
			try {
				// A failed blur is only printed, and the small copy is then stretched up
				// unblurred.
				AppHelpers.blur(blured, 18);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			resultCanvas.drawBitmap(blured, null, new RectF(0, 0, w, h), paint);
		}
		final Matrix transformator = new Matrix();
		// preScale maps decoded bitmap pixels back to original image pixels: an original 4000 wide
		// decoded at 1000 gives a scale of 4. The stored matrix then maps original pixels to
		// result pixels.
		transformator.preScale((float) originalToResultMatrix.getOriginalW() / toTransform.getWidth(), (float) originalToResultMatrix.getOriginalH() / toTransform.getHeight());
		transformator.postConcat(matrix);
		resultCanvas.save();
		resultCanvas.concat(transformator);
		// srcRect is both source and destination, so the crop is drawn at its own place and the
		// canvas matrix alone positions it.
		resultCanvas.drawBitmap(toTransform, srcRect, srcRect, paint);
		resultCanvas.restore();
		return croppedBitmap;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof MatrixTransformation) {
			final MatrixTransformation that = (MatrixTransformation) o;
			return UtilsCommon.areEqual(originalToResultMatrix, that.originalToResultMatrix)
					&& UtilsCommon.areEqual(size, that.size)
					&& blurResult == that.blurResult;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal instances get the same hash.
		return Util.hashCode(size, Util.hashCode(originalToResultMatrix, 1) * 31 + (blurResult ? 1 : 0));
	}
}
