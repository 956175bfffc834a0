/*
 * Holds Data, a Parcelable record of url, title, label, token and an enabled flag, so the set can
 * travel in Intents or Bundles. TAG is also used for logging by WebComboErrorSender.
 */
package com.velvador.photostudio.utils.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.stickers.utils.UtilsCommon;

public class WebComboBuilderUtils {

    public static final String TAG = UtilsCommon.getTag(WebComboBuilderUtils.class.getSimpleName());

    public static class Data implements Parcelable {

        public final String url;
        public final String title;
        public final String label;
        public final String token;
        public final boolean enabled;

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order without
         * the other shifts every later field.
         */
        public Data(Parcel in) {
            this.url = in.readString();
            this.title = in.readString();
            this.label = in.readString();
            this.token = in.readString();
            // Must read whichever form writeToParcel chose for the flag: a parcel boolean, or an
            // int 1 or 0.
            this.enabled = UtilsCommon.readBooleanFlag(in);
        }

        public Data(String url, String title, String label, String token, boolean enabled) {
            this.url = url;
            this.title = title;
            this.label = label;
            this.token = token;
            this.enabled = enabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.title);
            dest.writeString(this.label);
            dest.writeString(this.token);
            // Parcel.writeBoolean exists only from API level 29, and the int form is the fallback.
            if (UtilsCommon.hasParcelBoolean()) {
                dest.writeBoolean(enabled);
            } else {
                dest.writeInt(enabled ? 1 : 0);
            }
        }

        public static final ClassLoaderCreator<Data> CREATOR = new ClassLoaderCreator<Data>() {
            @Override
            public Data createFromParcel(Parcel source, ClassLoader loader) {
                // The class loader is not needed because every field is a string or a boolean, so
                // both branches read the parcel the same way.
                if (loader == null) {
                    return new Data(source);
                }
                return new Data(source);
            }

            @Override
            public Data createFromParcel(Parcel source) {
                return new Data(source);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };
    }

}
