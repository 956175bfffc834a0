/*
 * Holds the colors and icon strings used to style a toolbar, status bar, tab bar, floating button
 * and accent. Each color is a nullable Integer, where null means no value was given. Instances
 * come from a database cursor row, from a parsed Theme, from three explicit colors, from a Bundle
 * or from a Parcel. getBundle and the Bundle constructor mirror each other through the key
 * constants, and writeToParcel and the Parcel constructor mirror each other through a fixed field
 * order. All fields are final, so an instance does not change after it is built.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.db.ColumnIndex$Tab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.config.Theme;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.network.ServerHosts;
import com.velvador.stickers.utils.UtilsCommon;
import com.google.gson.internal.Primitives;

public class ToolbarTheme implements Parcelable {
    /**
     * Bundle keys shared by getBundle and the Bundle constructor, so renaming one stops old
     * bundles from reading back. The button fields are stored under the FAB keys.
     */
    private static final String TOOLBAR_TINTCOLOR = "toolbarTintColor";
    private static final String TOOLBAR_COLOR = "toolbarColor";
    private static final String STATUSBAR_COLOR = "statusBarColor";
    private static final String TABBAR_BACKGROUND = "tabBarBackground";
    private static final String TABBAR_TEXTCOLOR = "tabBarTextColor";
    private static final String TABBAR_SELECTED_TEXT_COLOR = "tabBarSelectedTextColor";
    private static final String TABBAR_SELECTED_IMAGE_COLOR = "tabBarSelectedImageColor";
    private static final String ICON = "icon";
    private static final String SIDE_ICON = "sideIcon";
    private static final String FAB_COLOR = "fabColor";
    private static final String FAB_CONTENT = "fabContent";
    private static final String ACCENT_COLOR = "accentColor";

    /**
     * Icon strings; both are null when built from a Theme or from three colors.
     */
    public final String icon;
    public final String sideIcon;
    /**
     * Color ints; null covers both a missing value and one that could not be derived, and readers
     * cannot tell the two apart.
     */
    public final Integer toolbarTintColor;
    public final Integer toolbarColor;
    public final Integer statusBarColor;
    public final Integer tabBarBackground;
    public final Integer tabBarTextColor;
    public final Integer tabBarSelectedTextColor;
    public final Integer tabBarSelectedImageColor;
    public final Integer buttonColor;
    public final Integer buttonContent;
    public final Integer accentColor;

    /**
     * Reads one tab row. The icons come from the cursor unless profile themes are supported, tabId
     * is 11, a gender is known, the social provider is Facebook and a token exists. In that case a
     * gender-specific fixed icon is used and sideIcon is null. The colors come from the row's
     * theme JSON in every case except the female one.
     */
    public ToolbarTheme(Context context, Cursor cursor, ColumnIndex$Tab columnIndex, int tabId) {
        boolean profileTheme = Settings.isProfileThemeSupported(context);
        Theme theme;
        if (profileTheme && tabId == 11) {
            Profile.Gender gender = Profile.getGender(context);
            if (gender != null &&
                    UserToken.getSocialProvider(context) == SocialProvider.Facebook &&
                    UserToken.hasToken(context)) {
                // The female case fills every field with fixed values and returns early, so the
                // theme column is never read; toolbarTintColor, both button colors and accentColor
                // stay null.
                if (gender == Profile.Gender.Female) {
                    icon = ServerHosts.resolve("http://assets.studio.example/a/t/default/ic_my_profile_female.png");
                    sideIcon = null;
                    toolbarTintColor = null;
                    toolbarColor = Color.parseColor("#fb2ab4");
                    statusBarColor = Color.parseColor("#e72ab4");
                    tabBarBackground = Color.parseColor("#ffffff");
                    tabBarTextColor = Color.parseColor("#6e6e6e");
                    tabBarSelectedTextColor = Color.parseColor("#fb2ab4");
                    tabBarSelectedImageColor = Color.parseColor("#fb2ab4");
                    buttonColor = null;
                    buttonContent = null;
                    accentColor = null;
                    return;
                } else {
                    // Any other gender only replaces the icons; execution falls through, so the
                    // colors still come from the theme JSON below.
                    icon = ServerHosts.resolve("http://assets.studio.example/a/t/default/ic_my_profile_male.png");
                    sideIcon = null;
                }
            } else {
                icon = cursor.getString(columnIndex.iconIndex);
                sideIcon = cursor.getString(columnIndex.sideIconIndex);
            }
        } else {
            icon = cursor.getString(columnIndex.iconIndex);
            sideIcon = cursor.getString(columnIndex.sideIconIndex);
        }
        // Any failure while reading or parsing the theme column is printed and treated as no
        // theme. All ten colors are then null instead of construction failing.
        try {
            String s = cursor.getString(columnIndex.themeIndex);
            if (s != null) {
                Object parsed = Helper.getConfigGson().fromJson(s, (java.lang.reflect.Type) Theme.class);
                // Primitives.wrap returns a non-primitive class unchanged, so this is a plain
                // checked cast to Theme.
                theme = Primitives.wrap(Theme.class).cast(parsed);
            } else {
                theme = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            theme = null;
        }

        // Each color string goes through Theme.safeParseColor, and a null theme gives null for
        // every color.
        toolbarTintColor = theme == null ? null : Theme.safeParseColor(theme.toolbarTintColor);
        toolbarColor = theme == null ? null : Theme.safeParseColor(theme.toolbarColor);
        statusBarColor = theme == null ? null : Theme.safeParseColor(theme.statusBarColor);
        tabBarBackground = theme == null ? null : Theme.safeParseColor(theme.tabBarBackground);
        tabBarTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarTextColor);
        tabBarSelectedTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedTextColor);
        tabBarSelectedImageColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedImageColor);
        buttonColor = theme == null ? null : Theme.safeParseColor(theme.buttonColor);
        buttonContent = theme == null ? null : Theme.safeParseColor(theme.buttonContent);
        accentColor = theme == null ? null : Theme.safeParseColor(theme.accentColor);
    }

    /**
     * Only the three bar colors are set; the icons and all tab bar, button and accent colors are
     * null.
     */
    public ToolbarTheme(Integer toolbarTintColor, Integer toolbarColor, Integer statusBarColor) {
        icon = null;
        sideIcon = null;
        this.toolbarTintColor = toolbarTintColor;
        this.toolbarColor = toolbarColor;
        this.statusBarColor = statusBarColor;
        tabBarBackground = null;
        tabBarTextColor = null;
        tabBarSelectedTextColor = null;
        tabBarSelectedImageColor = null;
        buttonColor = null;
        buttonContent = null;
        accentColor = null;
    }

    /**
     * Uses the same color mapping as the cursor constructor: a null theme gives all-null colors,
     * and there are never icons.
     */
    public ToolbarTheme(Theme theme) {
        toolbarTintColor = theme == null ? null : Theme.safeParseColor(theme.toolbarTintColor);
        toolbarColor = theme == null ? null : Theme.safeParseColor(theme.toolbarColor);
        statusBarColor = theme == null ? null : Theme.safeParseColor(theme.statusBarColor);
        tabBarBackground = theme == null ? null : Theme.safeParseColor(theme.tabBarBackground);
        tabBarTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarTextColor);
        tabBarSelectedTextColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedTextColor);
        tabBarSelectedImageColor = theme == null ? null : Theme.safeParseColor(theme.tabBarSelectedImageColor);
        buttonColor = theme == null ? null : Theme.safeParseColor(theme.buttonColor);
        buttonContent = theme == null ? null : Theme.safeParseColor(theme.buttonContent);
        accentColor = theme == null ? null : Theme.safeParseColor(theme.accentColor);

        icon = null;
        sideIcon = null;
    }

    /**
     * Returns null for a null bundle instead of letting the Bundle constructor throw a
     * NullPointerException on its first getString.
     */
    public static ToolbarTheme from(Bundle bundle) {
        return bundle == null ? null : new ToolbarTheme(bundle);
    }

    public ToolbarTheme(Bundle bundle) {
        icon = bundle.getString(ICON);
        sideIcon = bundle.getString(SIDE_ICON);
        toolbarTintColor = getInt(bundle, TOOLBAR_TINTCOLOR);
        toolbarColor = getInt(bundle, TOOLBAR_COLOR);
        statusBarColor = getInt(bundle, STATUSBAR_COLOR);
        tabBarBackground = getInt(bundle, TABBAR_BACKGROUND);
        tabBarTextColor = getInt(bundle, TABBAR_TEXTCOLOR);
        tabBarSelectedTextColor = getInt(bundle, TABBAR_SELECTED_TEXT_COLOR);
        tabBarSelectedImageColor = getInt(bundle, TABBAR_SELECTED_IMAGE_COLOR);
        buttonColor = getInt(bundle, FAB_COLOR);
        buttonContent = getInt(bundle, FAB_CONTENT);
        accentColor = getInt(bundle, ACCENT_COLOR);
    }

    /**
     * A missing key reads as null rather than 0. For example, a theme saved with a null
     * accentColor has no accent key and reads back as null.
     */
    private static Integer getInt(Bundle bundle, String key) {
        return bundle.containsKey(key) ? bundle.getInt(key) : null;
    }

    /**
     * Null colors are left out, so getInt later sees the key as absent and restores null.
     */
    private static void putInt(Bundle bundle, String key, Integer color) {
        if (color != null) {
            bundle.putInt(key, color);
        }
    }

    /**
     * The read order must match writeToParcel exactly: the two icon strings, then the ten colors
     * from toolbarTintColor to accentColor. Adding or moving a field means changing both methods.
     */
    public ToolbarTheme(Parcel in, ClassLoader loader) {
        icon = in.readString();
        sideIcon = in.readString();
        toolbarTintColor = UtilsCommon.readNullableInt(in);
        toolbarColor = UtilsCommon.readNullableInt(in);
        statusBarColor = UtilsCommon.readNullableInt(in);
        tabBarBackground = UtilsCommon.readNullableInt(in);
        tabBarTextColor = UtilsCommon.readNullableInt(in);
        tabBarSelectedTextColor = UtilsCommon.readNullableInt(in);
        tabBarSelectedImageColor = UtilsCommon.readNullableInt(in);
        buttonColor = UtilsCommon.readNullableInt(in);
        buttonContent = UtilsCommon.readNullableInt(in);
        accentColor = UtilsCommon.readNullableInt(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Icons are put even when null, while colors are put only when non-null.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ICON, icon);
        bundle.putString(SIDE_ICON, sideIcon);
        putInt(bundle, TOOLBAR_TINTCOLOR, toolbarTintColor);
        putInt(bundle, TOOLBAR_COLOR, toolbarColor);
        putInt(bundle, STATUSBAR_COLOR, statusBarColor);
        putInt(bundle, TABBAR_BACKGROUND, tabBarBackground);
        putInt(bundle, TABBAR_TEXTCOLOR, tabBarTextColor);
        putInt(bundle, TABBAR_SELECTED_TEXT_COLOR, tabBarSelectedTextColor);
        putInt(bundle, TABBAR_SELECTED_IMAGE_COLOR, tabBarSelectedImageColor);
        putInt(bundle, FAB_COLOR, buttonColor);
        putInt(bundle, FAB_CONTENT, buttonContent);
        putInt(bundle, ACCENT_COLOR, accentColor);

        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(sideIcon);
        UtilsCommon.writeNullableInt(dest, toolbarTintColor);
        UtilsCommon.writeNullableInt(dest, toolbarColor);
        UtilsCommon.writeNullableInt(dest, statusBarColor);
        UtilsCommon.writeNullableInt(dest, tabBarBackground);
        UtilsCommon.writeNullableInt(dest, tabBarTextColor);
        UtilsCommon.writeNullableInt(dest, tabBarSelectedTextColor);
        UtilsCommon.writeNullableInt(dest, tabBarSelectedImageColor);
        UtilsCommon.writeNullableInt(dest, buttonColor);
        UtilsCommon.writeNullableInt(dest, buttonContent);
        UtilsCommon.writeNullableInt(dest, accentColor);
    }

    /**
     * The single-argument createFromParcel delegates with a null loader.
     */
    public static final Parcelable.ClassLoaderCreator<ToolbarTheme> CREATOR =
            new Parcelable.ClassLoaderCreator<ToolbarTheme>() {
                @Override
                public ToolbarTheme createFromParcel(Parcel in) {
                    return createFromParcel(in, null);
                }

                @Override
                public ToolbarTheme createFromParcel(final Parcel in, ClassLoader loader) {
                    return new ToolbarTheme(in, loader);
                }

                @Override
                public ToolbarTheme[] newArray(int size) {
                    return new ToolbarTheme[size];
                }
            };

    public static final String EXTRA = "inner_theme_transfer";
}
