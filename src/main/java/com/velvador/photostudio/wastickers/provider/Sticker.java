/*
 * A Parcelable sticker entry holding the image file name, its emoji list, a byte size and the
 * source WAImage. writeToParcel and the Parcel constructor must keep the same field order (image,
 * file name, emojis, size), or reading the fields back misaligns them.
 */
package com.velvador.photostudio.wastickers.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.wastickers.WAImage;

import java.util.List;

public class Sticker implements Parcelable {
    public List<String> emojis;
    public String imageFile;
    /**
     * The first constructor never sets this, so it stays 0 unless assigned elsewhere.
     */
    public long size;
    public WAImage image;

    public Sticker(String imageFile, List<String> emojis, WAImage image) {
        this.image = image;
        this.imageFile = imageFile;
        this.emojis = emojis;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.imageFile);
        dest.writeStringList(this.emojis);
        dest.writeLong(this.size);
    }

    public Sticker(Parcel in, ClassLoader loader) {
        this.image = in.readParcelable(loader);
        this.imageFile = in.readString();
        this.emojis = in.createStringArrayList();
        this.size = in.readLong();
    }

    public static final ClassLoaderCreator<Sticker> CREATOR = new ClassLoaderCreator<Sticker>() {
        // When no class loader is given, Sticker's own loader is used to read the nested WAImage.
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source, Sticker.class.getClassLoader());
        }

        public Sticker createFromParcel(Parcel source, ClassLoader loader) {
            return new Sticker(source, loader);
        }

        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
