/*
 * Groups the color settings that can be copied from a Category or a Tab. getTheme builds one only
 * when at least one of the checked colors parses, and returns null otherwise. The copied fields
 * keep the raw strings, not the parsed values.
 */
package com.velvador.photostudio.models.config;

import com.velvador.stickers.utils.UtilsCommon;

public class Theme {

    public String toolbarColor;
    public String toolbarTintColor;
    public String statusBarColor;
    public String tabBarBackground;
    public String tabBarTextColor;
    public String tabBarSelectedTextColor;
    public String tabBarSelectedImageColor;
    public String buttonColor;
    public String buttonContent;
    public String accentColor;

    public Theme() {
    }

    /**
     * Only the toolbar, tint and status bar fields are copied from a category.
     */
    private Theme(Category parent) {
        this.toolbarTintColor = parent.toolbarTintColor;
        this.toolbarColor = parent.toolbarColor;
        this.statusBarColor = parent.statusBarColor;
    }

    private Theme(Tab parent) {
        this.toolbarTintColor = parent.toolbarTintColor;
        this.toolbarColor = parent.toolbarColor;
        this.statusBarColor = parent.statusBarColor;
        this.tabBarBackground = parent.tabBarBackground;
        this.tabBarTextColor = parent.tabBarTextColor;
        this.tabBarSelectedTextColor = parent.tabBarSelectedTextColor;
        this.tabBarSelectedImageColor = parent.tabBarSelectedImageColor;
        this.buttonColor = parent.buttonColor;
        this.buttonContent = parent.buttonContent;
        this.accentColor = parent.accentColor;
    }

    public static Theme getTheme(Category category) {
        if (null == safeParseColor(category.toolbarColor)
                && null == safeParseColor(category.statusBarColor)) return null;
        return new Theme(category);
    }

    /**
     * Only the toolbar, status bar and tab bar colors decide whether a theme exists.
     * toolbarTintColor, buttonColor, buttonContent and accentColor are copied but not checked, so
     * a tab setting only those gets null.
     */
    public static Theme getTheme(Tab tab) {
        if (null == safeParseColor(tab.toolbarColor)
                && null == safeParseColor(tab.statusBarColor)
                && null == safeParseColor(tab.tabBarBackground)
                && null == safeParseColor(tab.tabBarTextColor)
                && null == safeParseColor(tab.tabBarSelectedTextColor)
                && null == safeParseColor(tab.tabBarSelectedImageColor)) return null;
        return new Theme(tab);
    }

    /**
     * getTheme treats a null result as an absent color.
     */
    public static Integer safeParseColor(String color) {
        return UtilsCommon.parseColorOrNull(color);
    }
}
