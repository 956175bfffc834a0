/*
 * Gson-mapped stickers tab configuration, with helpers that read integer flags and a validity
 * check that decides whether the sticker screens stay open. A config is valid only when it is
 * non-null and its combos, effects and stickers lists are all non-empty. The Config overload first
 * follows settings.stickers.waStickers and returns false at any null link.
 */
package com.velvador.photostudio.wastickers.config;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.config.Config;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class WAConfig {

    @SerializedName("stickers_tab")
    public ArrayList<WASticker> stickers;

    @SerializedName("effects")
    public ArrayList<Effect> effects;

    @SerializedName("combos")
    public ArrayList<CompositionAPI.Doc> combos;

    @SerializedName("internal_preprocessing_combo")
    public CompositionAPI.Doc internalPreCombo;

    /**
     * Transient, so Gson neither reads nor writes it.
     */
    public transient CompositionModel internalPreCompositionModel;

    /**
     * Without an annotation, Gson maps this field and the next from keys equal to their field
     * names.
     */
    public String internalClassifierTemplateId;

    public int internalClassifierNonStrict;

    @SerializedName("hide_export")
    public int hideExport;

    public boolean isAllowExport() {
        // Any value other than 1, including 0 from a missing key, allows export.
        return hideExport!=1;
    }

    public boolean isClassifierNonStrict() {
        return internalClassifierNonStrict==1;
    }

    public static boolean isValid(Config config) {
        if (config == null || config.settings == null || config.settings.stickers == null) {
            return false;
        }

        WAConfig whatsAppConfig = config.settings.stickers.waStickers;
        return isValid(whatsAppConfig);
    }

    public static boolean isValid(WAConfig config) {
        return config != null &&
                !UtilsCommon.isEmpty(config.combos) &&
                !UtilsCommon.isEmpty(config.effects) &&
                !UtilsCommon.isEmpty(config.stickers);
    }
}
