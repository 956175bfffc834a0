/*
 * Describes a preview image with an optional video URL and pixel size, and passes it through
 * Android Parcels. The aspect ratio is width over height, falling back to 1 when the size is
 * missing or not positive. In parcels a missing size is written as -1, -1, and the reading
 * constructor turns any non-positive pair back into a null size.
 */
package com.velvador.photostudio.models.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Preview implements Parcelable {
    public Size size;
    public String url;
    public String urlVideo;

    public Preview() {
    }

    public float getAspect() {
        return this.size != null ? this.size.getAspect() : 1.f;
    }

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public boolean isValid() {
            return width > 0 && height > 0;
        }

        /**
         * For example 1080 by 1920 gives 0.5625.
         */
        public float getAspect() {
            return isValid() ? (float) width / (float) height : 1.f;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order width, height, url, urlVideo, which the Parcel constructor reads
        // back in the same order.
        dest.writeInt(size != null ? size.width : -1);
        dest.writeInt(size != null ? size.height : -1);
        dest.writeString(url);
        dest.writeString(urlVideo);
    }

    public Preview(Parcel in, final ClassLoader loader) {
        final int width = in.readInt();
        final int height = in.readInt();
        // A size with a zero side, such as 100 by 0, is dropped here too, so it comes back as
        // null.
        size = width > 0 && height > 0 ? new Size(width, height) : null;
        url = in.readString();
        urlVideo = in.readString();
    }

    public static final ClassLoaderCreator<Preview> CREATOR = new ClassLoaderCreator<Preview>() {

        @Override
        public Preview createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Preview createFromParcel(Parcel source, ClassLoader loader) {
            return new Preview(source, loader);
        }

        @Override
        public Preview[] newArray(int size) {
            return new Preview[size];
        }
    };
}
