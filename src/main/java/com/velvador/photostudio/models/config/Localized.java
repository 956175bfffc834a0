/*
 * Holds one value per supported language and picks the one for the device locale, falling back to
 * English. It also serializes itself to JSON through the shared config Gson and checks whether any
 * language slot equals a given value.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.models.gson.Helper;

public class Localized<T> {
    public T en;
    public T de;
    public T es;
    public T fr;
    public T it;
    /**
     * The JSON key "pt-rBR" cannot be a Java name, so it maps onto ptrBR.
     */
    @SerializedName("pt-rBR")
    public T ptrBR;
    public T pt;
    public T ru;
    public T th;
    public T zh;
    public T ko;
    public T ja;
    public T hi;
    public T ar;
    public T tr;

    /**
     * Null-safe wrapper: a null object gives a null JSON string.
     */
    public static String getJson(Localized o) {
        return o == null ? null : o.getJson();
    }

    public String getJson() {
        return Helper.getConfigGson().toJson(this);
    }

    /**
     * Maps the code from LocalizedString.getLocale onto a field. An unlisted language, or a listed
     * one whose slot is null, ends up with en. For example, Brazilian Portuguese reads ptrBR, and
     * if that is null it gives en.
     */
    public T getLocalized(Context context) {
        T val;

        switch (LocalizedString.getLocale(context)) {
            case "en":
            default:
                val = this.en;
                break;
            case "de":
                val = this.de;
                break;
            case "es":
                val = this.es;
                break;
            case "fr":
                val = this.fr;
                break;
            case "it":
                val = this.it;
                break;
            case "pt-rBR":
                val = this.ptrBR;
                break;
            case "pt":
                val = this.pt;
                break;
            case "ru":
                val = this.ru;
                break;
            case "th":
                val = this.th;
                break;
            case "zh":
                val = this.zh;
                break;
            case "ko":
                val = this.ko;
                break;
            case "ja":
                val = this.ja;
                break;
            case "hi":
                val = this.hi;
                break;
            case "ar":
                val = this.ar;
                break;
            case "tr":
                val = this.tr;
                break;
        }

        return val == null ? this.en : val;
    }

    @Override
    public String toString() {
        // Shows only the English value, and "null" when it is unset.
        return String.valueOf(this.en);
    }

    /**
     * The value must be non-null because equals is called on it; null slots simply never match.
     */
    public boolean containsValue(T value) {
        return value.equals(this.en)
                || value.equals(this.de)
                || value.equals(this.es)
                || value.equals(this.fr)
                || value.equals(this.it)
                || value.equals(this.ptrBR)
                || value.equals(this.pt)
                || value.equals(this.ru)
                || value.equals(this.th)
                || value.equals(this.zh)
                || value.equals(this.ko)
                || value.equals(this.ja)
                || value.equals(this.hi)
                || value.equals(this.ar)
                || value.equals(this.tr);
    }
}
