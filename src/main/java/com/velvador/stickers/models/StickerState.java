/*
 * Lists the states a sticker can be in and parcels each one as its ordinal, reading it back by
 * index into values().
 */
package com.velvador.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

public enum StickerState implements Parcelable{
	Visible, Focused, Transformed, Modified, NonFocusable;
	public static final String TAG = StickerState.class.getSimpleName();
	public static final String EXTRA = StickerState.class.getSimpleName();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
			// Reordering or inserting constants changes what stored ordinals decode to; an
			// out-of-range value throws on reading.
			dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<StickerState> CREATOR = new Parcelable.Creator<StickerState>() {
			public StickerState createFromParcel(Parcel in) {
					return StickerState.values()[in.readInt()];
			}

			public StickerState[] newArray(int size) {
					return new StickerState[size];
			}
	};
}
