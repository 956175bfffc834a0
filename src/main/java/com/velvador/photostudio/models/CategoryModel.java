/*
 * Holds one content category, read either from a database cursor row or from a Parcel, as a
 * TypedContent whose type is always "category". The parcel constructor reads fields in exactly the
 * order writeToParcel writes them, starting with the id. The raw extras JSON is parsed lazily into
 * screen options by isFeedScreen, and the parsed result is kept only in memory, never parceled.
 * Validity also requires a non-empty legacy id, and the preview aspect is routed through
 * Utils.clampScaleOr with a default.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.db.ColumnIndex$Category;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class CategoryModel extends TypedContent implements Parcelable {

    public final String title;
    public final String innerType;
    public final int newCount;
    public final String preview;
    public final float previewAspect;
    public final String legacyId;

    /**
     * Default handed to Utils.clampScaleOr along with the stored aspect.
     */
    public static final float DEFAULT_ASPECT = 0.92857F;

    private final String extras;
    /**
     * Cache for the parsed extras. It is not parceled, so an unparcelled copy parses the extras
     * again on first use.
     */
    private Content.Screen.Options extrasScreenOptions;

    public static final String TAG = UtilsCommon.getTag(CategoryModel.class.getSimpleName());

    public static final String EXTRA = CategoryModel.class.getSimpleName();

    private static final String TYPE = "category";

    public CategoryModel(Cursor cursor, ColumnIndex$Category ci) {
        super(cursor.getLong(ci.idIndex), TYPE);
        title = cursor.getString(ci.titleIndex);
        innerType = cursor.getString(ci.typeIndex);
        newCount = cursor.getInt(ci.newCountIndex);
        preview = cursor.getString(ci.previewIndex);
        // A NULL column is stored as 0 rather than read as a float.
        previewAspect = cursor.isNull(ci.previewAspIndex) ? 0.0F :
                cursor.getFloat(ci.previewAspIndex);
        legacyId = cursor.getString(ci.legacyIdIndex);
        extras = cursor.getString(ci.extrasIndex);
    }

    /**
     * The loader is not used; every field is a primitive or a string.
     */
    public CategoryModel(Parcel in, ClassLoader loader) {
        super(in.readLong(), TYPE);
        title = in.readString();
        innerType = in.readString();
        newCount = in.readInt();
        preview = in.readString();
        previewAspect = in.readFloat();
        legacyId = in.readString();
        extras = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(innerType);
        dest.writeInt(newCount);
        dest.writeString(preview);
        dest.writeFloat(previewAspect);
        dest.writeString(legacyId);
        dest.writeString(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }

    /**
     * Empty extras means no feed screen. A successful parse is cached, so later calls skip the
     * JSON work. A parse failure is only printed, so the next call parses again.
     */
    public boolean isFeedScreen() {
        if (TextUtils.isEmpty(extras)) {
            return false;
        }
        if (extrasScreenOptions != null) {
            return true;
        }
        try {
            extrasScreenOptions = Helper.getConfigGson().fromJson(extras, Content.Screen.Options.class);
            if (extrasScreenOptions != null) {
                return true;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    /**
     * Only screen id 15 is accepted, and only when its options carry a non-empty url. Any other id
     * throws IllegalArgumentException.
     */
    public static void checkScreen(Context ctx, Content.Screen screen) throws IllegalArgumentException {
        switch (screen.id) {
            case 15:
                Content.Screen.Options options = screen.options;
                if (options == null || TextUtils.isEmpty(options.url)) {
                    throw new IllegalArgumentException("Empty screen url");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown screen type: " + screen.id);
        }
    }

    public boolean isPromo() {
        return "promo".equals(innerType);
    }

    public float getPreviewAspect() {
        return getPreviewAspect(previewAspect);
    }

    public static float getPreviewAspect(float previewAspect) {
        return Utils.clampScaleOr(previewAspect, DEFAULT_ASPECT);
    }

    public static final ClassLoaderCreator<CategoryModel> CREATOR = new ClassLoaderCreator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public CategoryModel createFromParcel(Parcel dest, ClassLoader loader) {
            // Falls back to this class's loader when none is given.
            return new CategoryModel(dest, loader != null ? loader : CategoryModel.class.getClassLoader());
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

}
