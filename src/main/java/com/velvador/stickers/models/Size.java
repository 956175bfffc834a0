/*
 * Mutable integer width and height pair that can travel in a Bundle or Parcel and be read from a
 * "WxH" string. Parceling writes width then height, and the Parcel constructor reads them back in
 * that same order.
 */
package com.velvador.stickers.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.stickers.utils.UtilsCommon;

public class Size implements Parcelable {

	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.ClassLoaderCreator<Size>() {
		@Override
		public Size createFromParcel(Parcel in) {
			return createFromParcel(in, null);
		}

		@Override
		public Size createFromParcel(Parcel in, ClassLoader loader) {
			return new Size(in);
		}

		@Override
		public Size[] newArray(int size) {
			return new Size[size];
		}
	};

	public static final String EXTRA = Size.class.getSimpleName();

	public static final String TAG = UtilsCommon.getTag(Size.class.getSimpleName());

	/**
	 * Returns null when args is null, lacks EXTRA, or holds something other than a Size.
	 */
	public static Size getFrom(Bundle args) {
		Size extra = null;
		if(args != null && args.containsKey(EXTRA)) {
			Parcelable parcelable = args.getParcelable(EXTRA);
			if(parcelable instanceof Size) {
				extra = (Size)parcelable;
			}
		}
		return extra;
	}

	/**
	 * Splits at the first x, so "640x480" gives 640 by 480. Empty input, a missing x or a part
	 * that is not an integer yields null, and parse errors are caught and printed.
	 */
	public static Size parse(String sizeStr) {
		Size newSize = null;
		if(!TextUtils.isEmpty(sizeStr)) {
			try {
				int sizeDelimPosition = sizeStr.indexOf("x");
				newSize =
						new Size(Integer.valueOf(sizeStr.substring(0, sizeDelimPosition)).intValue(),
								Integer.valueOf(sizeStr.substring(sizeDelimPosition + 1)).intValue());
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		return newSize;
	}

	public int width, height;

	public Size() {}

	public Size(int w, int h) {
		width = w;
		height = h;
	}

	public Size(Parcel in) {
		width = in.readInt();
		height = in.readInt();
	}

	public Size(Size size) {
		this.width = size.width;
		this.height = size.height;
	}

	public final boolean equals(int w, int h) {
		return this.width == w && this.height == h;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof Size) {
			Size other = (Size)obj;
			// True only when both fields match.
			return (width != other.width || height != other.height) ? false : true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal sizes share a hash; for example 2x3 hashes to 2*32713+3 = 65429.
		return width * 32713 + height;
	}

	public final void negate() {
		width = -width;
		height = -height;
	}

	public final void offset(int dw, int dh) {
		width += dw;
		height += dh;
	}

	public void set(int w, int h) {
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
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
