/*
 * Lists the reasons for showing something on launch, each with a string value (null for NO), and
 * sends a value through Parcels as its ordinal.
 */
package com.velvador.photostudio.models.config;

import android.os.Parcel;
import android.os.Parcelable;

public enum ShowOnLaunchReason implements Parcelable {
    NO(null),
    FIRST_LAUNCH("first_launch"),
    CAMPAIGN("campaign"),
    REPEAT("repeat"),
    EASTER_EGG("easter_egg");

    public final String reason;

    public static final String EXTRA = "show_on_launch";

    ShowOnLaunchReason(String reason) {
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reader and writer must share the same constant order;
        // reordering or inserting constants changes which value a parcel decodes to.
        dest.writeInt(ordinal());
    }

    public static final ClassLoaderCreator<ShowOnLaunchReason> CREATOR = new ClassLoaderCreator<ShowOnLaunchReason>() {

        @Override
        public ShowOnLaunchReason createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public ShowOnLaunchReason createFromParcel(Parcel source, ClassLoader loader) {
            // An ordinal outside the constants' range throws ArrayIndexOutOfBoundsException.
            return values()[source.readInt()];
        }

        @Override
        public ShowOnLaunchReason[] newArray(int size) {
            return new ShowOnLaunchReason[size];
        }
    };
}
