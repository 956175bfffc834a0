/*
 * Sticker entry that can be parcelled, carrying its combo id, emojis, url, composition model and
 * optional per-template maps. isSkip hides a sticker from non-subscribers when it has custom
 * composition models but none for the given template id. The parcel constructor must read the
 * fields in exactly the order writeToParcel writes them. Each map is written as a size, with -1
 * meaning null, followed by key/value pairs. CREATOR sends both createFromParcel forms to that
 * constructor and passes a null loader when none is given.
 */
package com.velvador.photostudio.wastickers.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.models.CompositionModel;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.Map;

public class WASticker implements Parcelable {
    public int comboId;
    public int isPro;

    public String[] emojis;

    public String url;

    /**
     * Transient affects only Java and Gson serialization; this field and the map below are still
     * written to the parcel.
     */
    public transient CompositionModel compositionModel;

    public transient HashMap<String, CompositionModel> customCompositionModelMap;

    public HashMap<String, Integer> customComboIdMap;

    public boolean isPro() {
        return false;
    }

    public boolean isSkip(boolean isSubscribed, String classifierTemplateId) {
        if (isSubscribed) {
            return false;
        }
        // Checking the map and template first keeps get off a null map. For example, with the map
        // {"a": model}, template "b" is skipped, while template "a", an empty template or an empty
        // map keeps the sticker.
        boolean hasCustom = !UtilsCommon.isEmptyMap(customCompositionModelMap) && !TextUtils.isEmpty(classifierTemplateId);
        // A key that is present but holds a null model also counts as missing.
        if (hasCustom && customCompositionModelMap.get(classifierTemplateId) == null) {
            return true;
        }
        return false;
    }

    public WASticker(Parcel in, ClassLoader classLoader) {
        comboId = in.readInt();
        isPro = in.readInt();
        emojis = in.createStringArray();
        url = in.readString();
        // Reading with the caller's loader lets CompositionModel be resolved; a null loader uses
        // the default one.
        compositionModel = (CompositionModel) in.readParcelable(classLoader);
        // A negative size marks a null map
        int comboIdCount = in.readInt();
        if (comboIdCount < 0) {
            customComboIdMap = null;
        } else {
            customComboIdMap = new HashMap<>(comboIdCount);
            for (int i = 0; i < comboIdCount; i++) {
                // Values go through UtilsCommon.readInteger to match UtilsCommon.writeInteger on
                // the write side.
                customComboIdMap.put(in.readString(), UtilsCommon.readInteger(in));
            }
        }
        int modelCount = in.readInt();
        if (modelCount < 0) {
            customCompositionModelMap = null;
        } else {
            customCompositionModelMap = new HashMap<>(modelCount);
            for (int i = 0; i < modelCount; i++) {
                customCompositionModelMap.put(in.readString(), in.readParcelable(classLoader));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(comboId);
        dest.writeInt(isPro);
        dest.writeStringArray(emojis);
        dest.writeString(url);
        dest.writeParcelable(compositionModel, flags);
        // The reader tests for a negative count here and restores null rather than an empty map.
        if (customComboIdMap == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(customComboIdMap.size());
            for (Map.Entry<String, Integer> entry : customComboIdMap.entrySet()) {
                dest.writeString(entry.getKey());
                UtilsCommon.writeInteger(dest, entry.getValue());
            }
        }
        if (customCompositionModelMap == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(customCompositionModelMap.size());
            for (Map.Entry<String, CompositionModel> entry : customCompositionModelMap.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WASticker> CREATOR = new Parcelable.ClassLoaderCreator<WASticker>() {
        @Override
        public WASticker createFromParcel(Parcel in) {
            return new WASticker(in, null);
        }

        @Override
        public WASticker createFromParcel(Parcel in, ClassLoader loader) {
            return new WASticker(in, loader);
        }

        @Override
        public WASticker[] newArray(int size) {
            return new WASticker[size];
        }
    };

    public WASticker() {
    }
}
