/*
 * Names the kinds of deep link, maps the short and long aliases found in a link to a constant, and
 * writes a constant to a parcel as its ordinal.
 */
package com.velvador.photostudio.activities.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public enum DeepLinkType implements Parcelable
{
	Category, Template, Tab, Combo, User, Related, Comment, WebComboBuilder, NeuroPortraits;

	public static final String EXTRA = "link_type";
	public static DeepLinkType get(String typeAlias)
	{
		// typeAlias must not be null, because a switch on a null String throws
		// NullPointerException; unknown aliases return null, and no alias returns WebComboBuilder.
		switch (typeAlias)
		{
			case "group": return Category;
			case "fx": return Template;
			case "u": case "user": return User;
			case "tab": return Tab;
			case "d": case "combo": return Combo;
			case "c": case "related": return Related;
			case "comment": return Comment;
			case "neuro_portraits": return NeuroPortraits;
			default: return null;
		}
	}
	@Override
	public int describeContents(){ return 0;}
	@Override
	public void writeToParcel(Parcel parcel, int i){ parcel.writeInt(ordinal());}
	public static final ClassLoaderCreator<DeepLinkType> CREATOR = new ClassLoaderCreator<DeepLinkType>()
	{
		@Override @NonNull
		public DeepLinkType createFromParcel(Parcel in, ClassLoader loader){ return values()[in.readInt()]; }
		@Override @NonNull
		public DeepLinkType createFromParcel(Parcel in) {return values()[in.readInt()]; }
		@NonNull
		@Override public DeepLinkType[] newArray(int size){ return (new DeepLinkType[size]); }
	};
}
