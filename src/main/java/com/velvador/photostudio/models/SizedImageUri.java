/*
 * Pairs an image URI with its size and can be parcelled, with either part allowed to be null.
 */
package com.velvador.photostudio.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

public class SizedImageUri implements Parcelable {

	public static final String TAG = UtilsCommon.makeTag(SizedImageUri.class.getSimpleName());

	public final Uri uri;
	public final Size size;

	public SizedImageUri(Uri uri, Size size) {
		this.uri = uri;
		this.size = size;
	}

	@SuppressWarnings("ConstantConditions")
	public SizedImageUri(Parcel in, ClassLoader loader) {
		// Reads the URI as text and the size behind a null flag, the same layout writeToParcel
		// produces through Utils.
		uri = Utils.parseUriOrNull(in.readString());
		size = Utils.readIsNull(in) ? null : new Size(in);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SizedImageUri)) return false;

		// All URIs that UtilsCommon.isEmpty treats as empty count as equal, and hashCode gives
		// them 0, which keeps the two methods in step.
		final SizedImageUri sizedUri = (SizedImageUri) o;

		//noinspection RedundantIfStatement
		if ((UtilsCommon.isEmpty(uri) ? !UtilsCommon.isEmpty(sizedUri.uri) : !uri.equals(sizedUri.uri)) || (size == null ? sizedUri.size != null : !size.equals(sizedUri.size)))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = UtilsCommon.isEmpty(uri) ? 0 : uri.hashCode();
		result = 31 * result + (size != null ? size.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Utils.uriToString(uri));
		Utils.writeNullableParcelable(dest, size, flags);
	}

	/**
	 * Declared as Parcelable.Creator but built as a ClassLoaderCreator, so the platform can still
	 * pass a class loader.
	 */
	public static final Parcelable.Creator<SizedImageUri> CREATOR = new ClassLoaderCreator<SizedImageUri>() {
		@Override
		public SizedImageUri createFromParcel(Parcel parcel) {
			return createFromParcel(parcel, null);
		}

		@Override
		public SizedImageUri createFromParcel(Parcel in, ClassLoader loader) {
			return new SizedImageUri(in, loader);
		}

		@Override
		public SizedImageUri[] newArray(int size) {
			return new SizedImageUri[size];
		}
	};
}
