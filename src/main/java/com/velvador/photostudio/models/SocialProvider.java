package com.velvador.photostudio.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvador.photostudio.client.CompositionAPI;

/**
 * Values are persisted two ways: by ordinal in parcels and by name string in preferences.
 * Reordering constants changes how existing parcels decode, and renaming strings orphans stored
 * preferences.
 */
public enum SocialProvider implements Parcelable {
    Facebook("facebook"),
    Instagram("instagram"),
    Google("google"),
    Huawei("huawei");

    private static final String FACEBOOK = "facebook";
    private static final String INSTAGRAM = "instagram";
    private static final String GOOGLE = "google";
    private static final String HUAWEI = "huawei";

    public static final String EXTRA = "social_provider";

    private final String mName;

    @NonNull
    public static final Parcelable.ClassLoaderCreator<SocialProvider> CREATOR = new ClassLoaderCreator<SocialProvider>() {
        @Override
        public SocialProvider createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public SocialProvider createFromParcel(Parcel in, ClassLoader loader) {
            // Reads the ordinal written by writeToParcel, so the constant order must be the same
            // on both sides. An out-of-range int throws ArrayIndexOutOfBoundsException.
            return SocialProvider.values()[in.readInt()];
        }

        @Override
        public SocialProvider[] newArray(int size) {
            return new SocialProvider[size];
        }
    };

    SocialProvider(String name) {
        mName = name;
    }

    /**
     * Returns null when the key is absent or holds a string that matches no provider.
     */
    public static SocialProvider fromPrefs(SharedPreferences preferences) {
        String name = preferences.getString(EXTRA, null);

        if (name == null) return null;

        // The private name constants must equal the constructor names, or a value written by
        // writeToPrefs will not read back.
        switch (name) {
            case FACEBOOK:
                return Facebook;
            case INSTAGRAM:
                return Instagram;
            case GOOGLE:
                return Google;
            case HUAWEI:
                return Huawei;
            default:
                return null;
        }
    }

    /**
     * A null item, a null type or an unmapped type all yield null.
     */
    public static SocialProvider fromSocialItem(CompositionAPI.SocialItem item) {
        if (item == null) return null;
        CompositionAPI.SocialItem.Type type = item.getType();
        if (type == null) return null;

        switch (type) {
            case HUAWEI:
                return Huawei;
            case GOOGLE:
                return Google;
            case IG:
                return Instagram;
            case FB:
                return Facebook;
            default:
                return null;
        }
    }

    public static SharedPreferences.Editor writeToPrefs(SharedPreferences.Editor editor, @Nullable SocialProvider provider) {
        // A null provider removes the key, so fromPrefs later returns null rather than a stale
        // provider.
        return provider == null ? editor.remove(EXTRA) : provider.writeToPrefs(editor);
    }

    public String getName() {
        return mName;
    }

    @NonNull
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public SharedPreferences.Editor writeToPrefs(SharedPreferences.Editor editor) {
        return editor.putString(EXTRA, getName());
    }
}
