/*
 * Maps one content tab from the config JSON, with its title, rules, display modes, sort rules,
 * content and theme colors. The helper methods serialize rules, showAs and the derived Theme back
 * to JSON with the config Gson, returning null when there is nothing to store.
 */
package com.velvador.photostudio.models.config;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tab {

    public LocalizedString title;
    public String uniqueKey;
    public int id;
    public String buttonContent;
    public String legacyId;
    public Sort sort;
    @SerializedName("color")
    public String toolbarColor;
    public String statusBarColor;
    public String icon;
    public String sideIcon;
    public Map<String, List<String>> rules;
    public List<String> showAs;
    public ArrayList<Content> content;

    /**
     * Colors
     */
    @SerializedName("tint_color")
    public String toolbarTintColor;
    public String tabBarBackground;
    public String tabBarTextColor;
    public String tabBarSelectedTextColor;
    public String tabBarSelectedImageColor;
    public String buttonColor;
    public String accentColor;

    public String getRulesJson() {
        return UtilsCommon.isEmptyMap(rules) ? null : Helper.getConfigGson().toJson(rules);
    }

    public String getShowAsJson() {
        return UtilsCommon.isEmptyCollection(showAs) ? null : Helper.getConfigGson().toJson(showAs);
    }

    /**
     * Null unless Theme.getTheme finds a parsable toolbar, status bar or tab bar color.
     */
    public String getThemeJson() {
        final Theme theme = Theme.getTheme(this);
        return null == theme ? null : Helper.getConfigGson().toJson(theme);
    }
}
