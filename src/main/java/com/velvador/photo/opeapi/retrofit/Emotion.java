/*
 * Parcelable record for an emotion option: several string identifiers, a tip, a multi-face count
 * and two lists of alternatives, passed between components inside a Bundle under the class's
 * simple name. writeToParcel and the parcel constructor must handle the fields in the same order,
 * with the two lists last, or every later field reads the wrong value.
 */
package com.velvador.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Emotion implements Parcelable {

    public static final String EXTRA = Emotion.class.getSimpleName();

    public String name;
    public String id;
    public String effectsId;
    public String vicmanFd;
    public String effectsIdFnf;
    public String tip;
    public int multiFaces;

    public ArrayList<String> alternativeIds;
    public ArrayList<String> alternativeNames;


    /**
     * Returns null when the bundle is null, lacks the key, or holds another type under it, so
     * callers must check the result.
     */
    public static Emotion getFrom(Bundle arg) {
        if (arg != null && arg.containsKey(EXTRA)) {
            Parcelable parcelable = arg.getParcelable(EXTRA);
            if (parcelable instanceof Emotion) {
                return (Emotion) parcelable;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(effectsId);
        dest.writeString(vicmanFd);
        dest.writeString(effectsIdFnf);
        dest.writeString(tip);
        dest.writeInt(multiFaces);
        // A null list comes back as null, since createStringArrayList reads null for a null write.
        dest.writeStringList(alternativeIds);
        dest.writeStringList(alternativeNames);
    }

    /**
     * ClassLoaderCreator lets the framework pass a class loader; the constructor reads only
     * strings, ints and string lists, so the loader may be null.
     */
    public static final ClassLoaderCreator<Emotion> CREATOR = new ClassLoaderCreator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public Emotion createFromParcel(Parcel source, ClassLoader loader) {
            return new Emotion(source, loader);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };
    public Emotion(Parcel source, ClassLoader loader) {
        name = source.readString();
        id = source.readString();
        effectsId = source.readString();
        vicmanFd = source.readString();
        effectsIdFnf = source.readString();
        tip = source.readString();
        multiFaces = source.readInt();
        alternativeIds = source.createStringArrayList();
        alternativeNames = source.createStringArrayList();
    }

    /**
     * Empty constructor for callers that fill the public fields directly.
     */
    public Emotion() {
    }

}
