/*
 * Localized text with two routes. The typed route parses a JSON object into per-language fields.
 * The static string route parses a raw JSON string with org.json and picks the locale key.
 * getLocale turns the device configuration into the language codes both routes use.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONObject;

public class LocalizedString extends Localized<String> {
    public static LocalizedString fromJson(String json) {
        // Empty or null input gives null instead of an object with every slot null.
        return TextUtils.isEmpty(json) ? null : Helper.getConfigGson().fromJson(json, LocalizedString.class);
    }

    /**
     * Returns the bare language code, except that Portuguese in Brazil becomes "pt-rBR". For
     * example, pt/BR gives "pt-rBR" and pt/PT gives "pt".
     */
    public static String getLocale(Context context) {
        String locale = context.getResources().getConfiguration().locale.getLanguage();
        if ("pt".equals(locale)) {
            String country = context.getResources().getConfiguration().locale.getCountry();
            if ("BR".equals(country)) {
                locale = "pt-rBR";
            }
        }
        return locale;
    }

    public static String getLocalized(Context context, LocalizedString localized) {
        // Null input or a null context gives null.
        return localized == null || context == null ? null : localized.getLocalized(context);
    }

    /**
     * Joins every public String field value found by reflection with no separator, so it can be
     * searched across all languages at once. The field order comes from getFields and is not fixed
     * by Java. Locale.US keeps lowercasing the same whatever the device locale is.
     */
    public String getRawLowercaseString() {
        StringBuilder allLocales = new StringBuilder();
        try {
            for (Field field : getClass().getFields()) {
                final Object value = field.get(this);
                if (value instanceof String) {
                    allLocales.append((String) value);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return allLocales.toString().toLowerCase(Locale.US);
    }

    public static String getLocalized(Context context, String value) {
        return getLocalized(context, value, false);
    }

    /**
     * A null context means no device locale, so the English entry is used.
     */
    public static String getLocalized(Context context, String value, boolean isStrictJson) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return context == null ?
                getDefault(value, isStrictJson) : getLocalized(getLocale(context), value, isStrictJson);
    }

    public static String getLocalized(String locale, String value, boolean isStrictJson) {
        if (value != null) {
            // In strict mode, strings without '{' are taken as plain text without a parse attempt.
            // In loose mode every string is parsed, and plain text is reported through
            // AnalyticsUtils before it is returned unchanged.
            if (!isStrictJson || value.indexOf('{') >= 0) {
                try {
                    JSONObject list = new JSONObject(value);
                    // A missing locale key falls back to "en". For example, {"en":"Hi","ru":"…"}
                    // read as "de" gives "Hi". If "en" is also missing, getString throws, and the
                    // raw JSON string is returned.
                    if (!list.has(locale)) {
                        locale = "en";
                    }
                    return list.getString(locale);
                } catch (Throwable th) {
                    th.printStackTrace();
                    AnalyticsUtils.reportException(th, null);
                }
            }
        }
        return value;
    }

    public static String getDefault(String value) {
        return getDefault(value, false);
    }

    public static String getDefault(String value, boolean isStrictJson) {
        // Always picks the English key.
        return getLocalized("en", value, isStrictJson);
    }
}
