/*
 * Holds one category from the server config and works out which preview to show for it. A sized
 * image wins over the plain preview URL. getCommonAspect checks that every category in a list has
 * a sized preview with the same aspect ratio, so the list can use one shared cell shape.
 * getThemeJson turns the category's Theme into JSON through the shared config Gson.
 */
package com.velvador.photostudio.models.config;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.StringUtils;

public class Category {
    public static final String TAG = UtilsCommon.createTag(Category.class.getSimpleName());

    public String legacyId;
    public int id;
    public LocalizedString title;
    public String preview;
    public Preview image;
    /**
     * The JSON keys "color" and "tint_color" map onto the toolbar colour fields.
     */
    @SerializedName("color")
    public String toolbarColor;
    @SerializedName("tint_color")
    public String toolbarTintColor;
    public String statusBarColor;
    public String type;
    public ArrayList<Content> content;
    public Sort sort;

    /**
     * True only when the image has a URL and a size whose isValid check passes, which makes
     * getAspect meaningful.
     */
    public boolean isSizedPreview() {
        return this.image != null && !TextUtils.isEmpty(this.image.url)
                && this.image.size != null && this.image.size.isValid();
    }

    /**
     * Prefers the image URL and falls back to the plain preview string, which may itself be null.
     */
    public String getPreview() {
        if (this.image != null && !TextUtils.isEmpty(this.image.url)) {
            return this.image.url;

        } else {
            return this.preview;
        }
    }

    public String getThemeJson() {
        Theme theme = Theme.getTheme(this);
        // Returns null when Theme.getTheme gives no theme for this category.
        return theme == null ? null : Helper.getConfigGson().toJson(theme);
    }

    /**
     * Возвращает общее соотношение сторон всех категорий.
     * <br>Если соотношение сторон разное, или хотя бы у одной категории не задано - возвращает
     * <code>null</code>.
     */
    public static Float getCommonAspect(ArrayList<Category> categories) {
        // Aspects are compared against the first sized category only. For example, 1.50 and 1.505
        // match, while 1.50 and 1.52 differ by more than 0.01 and give null.
        Float aspect = null;
        Float firstAspect = null;
        for (Category cat : categories) {
            if (cat != null && cat.isSizedPreview()) {
                aspect = cat.image.getAspect();
                if (firstAspect == null) {
                    firstAspect = aspect;
                    continue;
                }
                if (Math.abs(aspect - firstAspect) > 0.01f) {
                    StringUtils.newBuilder("getCommonAspect null: different category aspect ")
                            .append(cat.id)
                            .append(": asp=").append(aspect)
                            .append("; firstAsp=").append(firstAspect)
                            .toString();
                    return null;
                }
            } else {
                StringUtils.newBuilder("getCommonAspect null: bad preview size category ")
                        .append(cat == null ? "null" : cat.id)
                        .toString();
                return null;
            }
        }
        // An empty list never sets firstAspect, so it returns null as well.
        return firstAspect;
    }
}
