/*
 * Identifies where an ad comes from, by provider name and ad id. Two sources are equal when both
 * values match.
 */
package com.velvador.photostudio.models;

import android.text.TextUtils;

public class AdSource {
    public static final String FB_PROVIDER = "facebook";
    public static final String ADMOB_PROVIDER = "admob";
    public final String adsId;
    public final String adsProvider;

    public AdSource(String adsProvider, String adsId) {
        this.adsProvider = adsProvider;
        this.adsId = adsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdSource adSource = (AdSource) o;

        // Both fields are dereferenced, so equals and hashCode expect a non-null id and provider.
        if (!adsId.equals(adSource.adsId)) return false;
        return adsProvider.equals(adSource.adsProvider);
    }

    @Override
    public int hashCode() {
        int result = adsId.hashCode();
        result = 31 * result + adsProvider.hashCode();
        return result;
    }

    public boolean isValid() {
        // Valid only with a non-empty id and one of the two known providers; for example, "admob"
        // with an empty id is invalid.
        return !TextUtils.isEmpty(adsId) && (FB_PROVIDER.equals(adsProvider) || ADMOB_PROVIDER.equals(adsProvider));
    }

    @Override
    public String toString() {
        // Renders as provider(id), for example admob(abc).
        return adsProvider + '(' + adsId + ')';
    }
}
