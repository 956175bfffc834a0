/*
 * Mutable float width and height pair that can travel in a Bundle or Parcel and be read from a
 * "WxH" string. Parceling writes width then height as floats, and the Parcel constructor reads
 * them back in that same order.
 */
package com.velvador.stickers.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.stickers.utils.UtilsCommon;

public class SizeF implements Parcelable {

	public static final Parcelable.Creator<SizeF> CREATOR = new Parcelable.ClassLoaderCreator<SizeF>() {
		@Override
		public SizeF createFromParcel(Parcel in) {
			return createFromParcel(in, null);
		}

		@Override
		public SizeF createFromParcel(Parcel in, ClassLoader loader) {
			return new SizeF(in);
		}

		@Override
		public SizeF[] newArray(int size) {
			return new SizeF[size];
		}
	};

	public static final String EXTRA = SizeF.class.getSimpleName();

	public static final String TAG = UtilsCommon.getTag(SizeF.class.getSimpleName());

	/**
	 * Returns null when args is null, lacks EXTRA, or holds something other than a SizeF.
	 */
	public static SizeF getFrom(Bundle args) {
		SizeF extra = null;
		if(args != null && args.containsKey(EXTRA)) {
			Parcelable parcelable = args.getParcelable(EXTRA);
			if(parcelable instanceof SizeF) {
				extra = (SizeF)parcelable;
			}
		}
		return extra;
	}

	/**
	 * Both sides are parsed as integers, so "640x480" gives 640.0 by 480.0 while "1.5x2" returns
	 * null. Empty input or a missing x also yields null.
	 */
	public static SizeF parse(String sizeStr) {
		SizeF newSize = null;
		if(!TextUtils.isEmpty(sizeStr)) {
			try {
				int sizeDelimPosition = sizeStr.indexOf("x");
				newSize =
						new SizeF(Integer.valueOf(sizeStr.substring(0, sizeDelimPosition)).intValue(),
								Integer.valueOf(sizeStr.substring(sizeDelimPosition + 1)).intValue());
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return newSize;
	}

	public float width, height;

	public SizeF() {}

	public SizeF(float w, float h) {
		width = w;
		height = h;
	}

	public SizeF(Parcel in) {
		width = in.readFloat();
		height = in.readFloat();
	}

	public SizeF(SizeF size) {
		this.width = size.width;
		this.height = size.height;
	}

	public final boolean equals(float w, float h) {
		return this.width == w && this.height == h;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof SizeF) {
			SizeF other = (SizeF)obj;
			// Uses float comparison, so 0.0 and -0.0 count as equal, while two distinct instances
			// holding NaN never do.
			return (width != other.width || height != other.height) ? false : true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Maps both zeros to 0, so 0.0 and -0.0, which equals treats as the same, also hash the
		// same.
		int result = (width != +0.0f ? Float.floatToIntBits(width) : 0);
		result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
		return result;
	}

	public final void negate() {
		width = -width;
		height = -height;
	}

	public final void offset(float dw, float dh) {
		width += dw;
		height += dh;
	}

	public void set(float w, float h) {
		width = w;
		height = h;
	}

	@Override
	public String toString() {
		return new StringBuilder("Size(").append(width).append("; ").append(height).append(")").toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(width);
		dest.writeFloat(height);
	}
}
