/*
 * Describes one photo effect from the config: previews, aspect settings, feature flags stored as
 * ints and a version number. Helper methods flatten arrays into delimited strings and check which
 * preview images exist.
 */
package com.velvador.photostudio.models.config;

import android.text.TextUtils;

import com.velvador.stickers.utils.UtilsCommon;

public class Effect {
    public String legacyId;
    public int id;
    public LocalizedString title;
    public String type;
    public String preview;
    public Preview thumbnail;
    public Preview original;
    public Preview result;
    public int resultType;
    public boolean isNew;
    /**
     * Nested string rows; getAspect flattens them into one delimited string.
     */
    public String[][] asp;
    public int originalAsp;
    public String processingUrl;
    public String tutorial;
    public int tutorialInCombo;
    public String[] iws;
    public int variants;
    public int faceDetection;
    public int hairDetection;
    public int catFaceDetection;
    public int dogFaceDetection;
    public int neuroPortrait;
    public int animalFaceDetection;
    public int skyChanger;
    public int clothesDetection;
    public int figureDetection;
    public int backgroundReplacement;
    public int apiType;
    public int animated;
    public int un;
    public int mphotos;
    public int embeddedWatermark;
    public int hasSound;
    public int hidden;
    public int hideResultMask;
    public int hideMask;
    public int beforeAfter;
    public int disableConstructor;
    public int version;
    public int disablePostprocessing;

    /**
     * A null or empty array gives "", and otherwise the items are joined with "|". For example,
     * {"a","b"} gives "a|b".
     */
    public String getIws() {
        return UtilsCommon.isEmptyArray(this.iws) ? "" : TextUtils.join("|", this.iws);
    }

    public boolean isAnimatedResult() {
        // Result types 1 and 2 both count as animated; every other value does not.
        return this.resultType == 1 || this.resultType == 2;
    }

    /**
     * Rows are joined with "|" and the rows with ";". For example, {{"1","2"},{"3","4"}} gives
     * "1|2;3|4", and an empty or null array gives "".
     */
    public static String getAspect(String[][] asp) {
        if (UtilsCommon.isEmptyArray(asp)) {
            return "";
        }
        String[] corners = new String[asp.length];
        for (int i = 0; i < asp.length; i++) {
            corners[i] = TextUtils.join("|", asp[i]);
        }
        return TextUtils.join(";", corners);
    }

    public String getAspect() {
        return getAspect(asp);
    }

    public boolean hasThumbnail() {
        // A thumbnail object with an empty URL counts as no thumbnail.
        return this.thumbnail != null && !TextUtils.isEmpty(this.thumbnail.url);
    }

    /**
     * Both previews must exist and both must have non-empty URLs to show an original-and-result
     * pair.
     */
    public boolean isResultAndOriginalPreview() {
        return this.original != null && this.result != null &&
                !TextUtils.isEmpty(this.original.url) && !TextUtils.isEmpty(this.result.url);
    }
}
