/*
 * Holds the text, button labels, button colours and optional preview image of an alert popup, and
 * carries them through an Android Parcel. Each localized field is stored in the parcel as a JSON
 * string and parsed back on read, so an absent field travels as null. A popup counts as valid only
 * when it has a title, a message and an OK label.
 */
package com.velvador.photostudio.models.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

public class Alert implements Parcelable {
    public static final String TAG = UtilsCommon.createTag(Alert.class.getSimpleName());

    public LocalizedString title;
    public LocalizedString message;
    public LocalizedString buttonOk;
    public LocalizedString buttonCancel;
    public Preview image;

    public String buttonOkColor;
    public String buttonOkTextColor;
    public String buttonCancelColor;
    public String buttonCancelTextColor;

    public Alert() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: four localized JSON strings,
     * the image, then four colour strings. Changing the order on one side without the other
     * scrambles every field read after it.
     */
    public Alert(Parcel src, ClassLoader loader) {
        // An empty or null string from the parcel comes back as a null LocalizedString.
        this.title = LocalizedString.fromJson(src.readString());
        this.message = LocalizedString.fromJson(src.readString());
        this.buttonOk = LocalizedString.fromJson(src.readString());
        this.buttonCancel = LocalizedString.fromJson(src.readString());
        this.image = src.readParcelable(loader);
        this.buttonOkColor = src.readString();
        this.buttonOkTextColor = src.readString();
        this.buttonCancelColor = src.readString();
        this.buttonCancelTextColor = src.readString();
    }

    /**
     * The cancel button, the image and all colours are optional, so a popup with no cancel label
     * still passes.
     */
    public boolean isValid() {
        return this.title != null
                && this.message != null
                && this.buttonOk != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Localized.getJson returns null for a null field, and that null is written as is.
        dest.writeString(Localized.getJson(this.title));
        dest.writeString(Localized.getJson(this.message));
        dest.writeString(Localized.getJson(this.buttonOk));
        dest.writeString(Localized.getJson(this.buttonCancel));
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.buttonOkColor);
        dest.writeString(this.buttonOkTextColor);
        dest.writeString(this.buttonCancelColor);
        dest.writeString(this.buttonCancelTextColor);
    }

    /**
     * A ClassLoaderCreator is used so that the loader reaches readParcelable for the nested
     * Preview.
     */
    public static final Parcelable.ClassLoaderCreator<Alert> CREATOR = new Parcelable.ClassLoaderCreator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel source, ClassLoader loader) {
            return new Alert(source, loader);
        }

        @Override
        public Alert createFromParcel(Parcel source) {
            // Without a loader, the nested Preview is read with a null class loader.
            return createFromParcel(source, null);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
