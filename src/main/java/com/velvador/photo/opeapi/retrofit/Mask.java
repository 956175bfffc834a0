/*
 * Parcelable mask entry with an index, a name and a URL, also mapped by Simple XML from a mask
 * element, where index and name are attributes and the URL is the element text. Masks travel in a
 * Bundle under the class's simple name, and addAltMasksToOutOptions turns the extras of each
 * processed image into masks there, numbering them by image position starting at 1.
 */
package com.velvador.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "mask", strict = false)
public class Mask implements Parcelable {

    public static final String EXTRA = Mask.class.getSimpleName();
    public static final String ALT_PREFIX = "alt_";

    /**
     * Source-only annotation grouping the known mask name strings; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

        String HAIR = "hair";
        String LIPS = "lips";
        String EYES = "eyes";
        String SKIN = "skin";
        String BODY = "body";
        String DRESS = "dress";

        String SKYX = "skyx";
    }

    @Attribute(name = "index", required = false)
    public int index;
    @Attribute(name = "name", required = false)
    public String name;
    @Text(required = false)
    public String url;

    /**
     * Empty constructor for Simple XML, which creates the instance first and then fills the
     * annotated fields.
     */
    public Mask() {
    }

    public Mask(Parcel in, ClassLoader loader) {
        index = in.readInt();
        name = in.readString();
        url = in.readString();
    }

    public Mask(int index, String name, String url) {
        this.index = index;
        this.name = name;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(url);
    }

    /**
     * True only when url is a well-formed URL according to URLUtil; a null or empty url is not
     * valid.
     */
    public boolean isValid() {
        return URLUtil.isValidUrl(url);
    }

    public static final ClassLoaderCreator<Mask> CREATOR = new ClassLoaderCreator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public Mask createFromParcel(Parcel in, ClassLoader loader) {
            return new Mask(in, loader);
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };

    /**
     * Merges with any list already stored under EXTRA, so masks already in outOptions are kept.
     */
    public static void addAltMasksToOutOptions(Bundle outOptions, ImageProcessModel[] binaries) {
        ArrayList<Mask> altMasks = null;
        for (int i = 0; i < binaries.length; i++) {
            ImageProcessModel binary = binaries[i];
            if (!UtilsCommon.isMapEmpty(binary.extras)) {
                // The existing list is fetched only once, on the first image that has extras.
                if (null == altMasks) {
                    altMasks = outOptions.getParcelableArrayList(EXTRA);
                    if (null == altMasks) {
                        altMasks = new ArrayList<>();
                    }
                }
                for (final String key : binary.extras.keySet()) {
                    // The index is the image position plus one and every occurrence of alt_ is
                    // removed, so key "alt_hair" on the first image gives Mask(1, "hair", url).
                    altMasks.add(new Mask(i + 1, key.replace(ALT_PREFIX, ""), binary.extras.get(key)));
                }
            }
        }
        // Nothing is written when no image had extras, which leaves outOptions unchanged.
        if (!UtilsCommon.isCollectionEmpty(altMasks)) {
            outOptions.putParcelableArrayList(EXTRA, altMasks);
        }
    }
}
