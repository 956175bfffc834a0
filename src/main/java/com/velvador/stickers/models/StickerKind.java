/*
 * Lists the kinds of sticker and parcels each one as its ordinal, reading it back by index into
 * values().
 */
package com.velvador.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum StickerKind implements Parcelable{
	Text, Image, CropZone, CroppedImage, Watermark, MutableClipImage;
	public static final String EXTRA = StickerKind.class.getSimpleName();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Reordering or inserting constants changes what stored ordinals decode to.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<StickerKind> CREATOR = new Parcelable.Creator<StickerKind>() {
		public StickerKind createFromParcel(Parcel in) {
			return StickerKind.values()[in.readInt()];
		}

		public StickerKind[] newArray(int size) {
			return new StickerKind[size];
		}
	};
}
