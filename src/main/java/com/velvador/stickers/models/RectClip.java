/*
 * Clips or outlines a canvas to an axis-aligned rectangle in unit coordinates, shrunk by the
 * margin from the clip params. When a path is forced or the corner radius is non-zero, both
 * clipping and drawing go through a cached PathClip built from the margined rectangle; otherwise
 * the margined rectangle is mapped through the matrix and used directly. The cached path is
 * dropped when the rectangle changes, or when the margin or radius changes, so it follows the
 * current geometry.
 */
package com.velvador.stickers.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

import java.util.Locale;

public class RectClip extends Clip {
	public static final Parcelable.Creator<RectClip> CREATOR = new Parcelable.Creator<RectClip>() {
		@Override
		public RectClip createFromParcel(Parcel in) {
			return (RectClip)Clip.createFromParcel(in);
		}

		@Override
		public RectClip[] newArray(int size) {
			return new RectClip[size];
		}
	};

	/**
	 * Moves to left,top, steps by the relative width and height, returns to left and top with
	 * absolute H and V, then closes.
	 */
	private static final String RECT_TO_SVG_PATH = "M%f,%fh%fv%fH%fV%fz";

	/**
	 * Scratch rectangle overwritten by each clip, draw and path build, so its contents hold only
	 * within one call.
	 */
	private final RectF reusedRectF = new RectF();
	private final RectF mRectF;
	/**
	 * Written neither to the parcel nor to the string form, so instances rebuilt from either have
	 * it false.
	 */
	private final boolean mForceUsePath;
	private PathClip roundedClip;
	private ClipParams roundedClipParams = new ClipParams();

	public RectClip(RectF rectF) {
		this(rectF, false);
	}

	public RectClip(RectF rectF, boolean forceUsePath) {
		mRectF = new RectF(rectF);
		mForceUsePath = forceUsePath;
	}

	public RectClip(Parcel in) {
		mRectF = RectF.CREATOR.createFromParcel(in);
		mForceUsePath = false;
	}

	public RectClip(String s) {
		mRectF = UtilsCommon.parseRectF(s);
		mForceUsePath = false;
	}

	@Override
	public Clip clone() {
		return new RectClip(mRectF);
	}

	/**
	 * Builds the path once from the margined rect scaled by 250: the margined rect
	 * (0.1,0.2,0.5,0.6) gives M25,50h100v100H25V50z.
	 */
	private PathClip getRoundedClip() {
		if (roundedClip == null) {
			marginRect(reusedRectF);
			// Path coordinates are scaled to a 250-unit space
			roundedClip = new PathClip(String.format(Locale.US, RECT_TO_SVG_PATH,
					reusedRectF.left * 250.0f, reusedRectF.top * 250.0f,
					reusedRectF.width() * 250.0f, reusedRectF.height() * 250.0f,
					reusedRectF.left * 250.0f, reusedRectF.top * 250.0f), null);
		}
		roundedClipParams.set(mClipParams);
		// The margin is already baked into the path coordinates, so passing it on would shrink the
		// shape a second time.
		roundedClipParams.setMargin(0);
		roundedClip.setClipParams(roundedClipParams);
		return roundedClip;
	}

	private void marginRect(RectF dst) {
		marginRect(mRectF, mClipParams, dst);
	}

	/**
	 * A margin m becomes m*0.038, the rect is inset by that, then cut to a border box of twice
	 * that. With m=1 and rect (0,0,1,1): inset to 0.038..0.962, then intersected down to
	 * 0.076..0.924. If the inset rect misses the border box, intersect leaves it only inset.
	 */
	public static void marginRect(RectF rect, ClipParams clipParams, RectF dst) {
		float allMargin = clipParams.getMargin() * 0.038f;
		dst.set(rect);
		dst.inset(allMargin, allMargin);
		float allMarginX2 = 2 * allMargin;
		dst.intersect(allMarginX2, allMarginX2, 1 - allMarginX2, 1 - allMarginX2);
	}

	@Override
	public boolean contains(float x, float y) {
		return mRectF.contains(x, y);
	}

	@Override
	public void doClip(Canvas canvas, Matrix matrix, Region.Op op) {
		if (mForceUsePath || mClipParams.getRadius() != 0) {
			getRoundedClip().doClip(canvas, matrix, op);
		} else {
			marginRect(reusedRectF);
			matrix.mapRect(reusedRectF);
			canvas.clipRect(reusedRectF, op);
		}
	}

	@Override
	public void drawClip(Canvas canvas, Paint paint, PointF offset, Matrix matrix) {
		if (mForceUsePath || mClipParams.getRadius() != 0) {
			getRoundedClip().drawClip(canvas, paint, offset, matrix);
		} else {
			marginRect(reusedRectF);
			matrix.mapRect(reusedRectF);
			canvas.drawRect(reusedRectF, paint);
		}
	}

	@Override
	public void edit(RectF rectF) {
		mRectF.set(rectF);
		roundedClip = null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RectClip)) return false;

		RectClip rectClip = (RectClip)o;

		return !(mRectF != null ? !mRectF.equals(rectClip.mRectF) : rectClip.mRectF != null);

	}

	@Override
	public RectF getBounds() {
		return mRectF;
	}

	public Path getPath(Matrix matrix) {
		return getRoundedClip().getPath(matrix);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String serializeToString() {
		return UtilsCommon.serializeRectF(mRectF);
	}

	@Override
	public void setClipParams(ClipParams clipParams) {
		// Drops the cached path only when it can be used and the margin or radius actually
		// changed; getRoundedClip passes the other parameters on each call.
		if ((mForceUsePath || clipParams.getRadius() != 0) && roundedClip != null &&
				(mClipParams.getMargin() != clipParams.getMargin() ||
						mClipParams.getRadius() != clipParams.getRadius())) {
			roundedClip = null;
		}
		super.setClipParams(clipParams);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields are written first and the rect after them, so reading must consume them in
		// that order.
		super.writeToParcel(dest, flags);
		mRectF.writeToParcel(dest, flags);
	}
}
