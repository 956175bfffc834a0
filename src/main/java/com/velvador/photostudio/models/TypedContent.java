/*
 * Base for list items tagged with a numeric id and a type string taken from the TYPE_ constants.
 * Two items are equal, and count as the same item for diffing, when they have the same runtime
 * class, id and type; subclass fields play no part in either check.
 */
package com.velvador.photostudio.models;

import com.velvador.photostudio.diffutil.SameItem;

import java.util.Objects;

public abstract class TypedContent implements SameItem {
    public static final String TYPE_DOC = "combo";
    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_ADS_SCROLL = "ads_scroll";

    public static final String TYPE_LINK = "link";
    public static final String TYPE_LINK_SWEET = "sweet_link";
    public static final String TYPE_FX = "fx";
    public static final String TYPE_ADS = "ads";

    /**
     * NO_ID is -1, which isValid rejects because it needs id > 0.
     */
    public static final int NO_ID = -1;

    public final long id;
    public final String type;

    public TypedContent(long id, String type) {
        this.id = id;
        this.type = type;
    }

    public boolean isValid() {
        return id > 0L;
    }

    /**
     * Returns no extras by default; subclasses may override this.
     */
    public String getExtras() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TypedContent that = (TypedContent) o;
        return id == that.id &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    /**
     * Applies the same class, id and type rule as equals, so content changes inside a subclass do
     * not affect the result.
     */
    @Override
    public boolean areItemTheSame(Object other) {
        if (getClass() != other.getClass()) {
            return false;
        }
        TypedContent that = (TypedContent) other;
        return Objects.equals(id, that.id) &&
                Objects.equals(type, that.type);
    }
}
