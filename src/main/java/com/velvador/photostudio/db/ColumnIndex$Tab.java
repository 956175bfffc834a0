/*
 * Resolves the positions of the tab columns from one cursor so that rows can be read by index.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$Tab
{
    public final int idIndex;
    public final int titleIndex;
    public final int typeIndex;
    public final int legacyIdIndex;
    public final int showAsIndex;
    public final int iconIndex;
    public final int sideIconIndex;
    public final int themeIndex;
    public final int promoInAppIndex;
    public final int rulesIndex;
    public final int uniqueKeyIndex;

    /**
     * Each field is a plain-name lookup with no "g_" fallback, so a missing column yields -1. The
     * object is only valid for cursors with this same column order, and it is meant to be built
     * once per cursor rather than once per row.
     */
    public ColumnIndex$Tab(Cursor cursor)
    {
        this.idIndex = cursor.getColumnIndex("_id");
        this.titleIndex = cursor.getColumnIndex("title");
        this.typeIndex = cursor.getColumnIndex("type");
        this.legacyIdIndex = cursor.getColumnIndex("legacy_id");
        this.iconIndex = cursor.getColumnIndex("icon");
        this.sideIconIndex = cursor.getColumnIndex("side_icon");
        this.promoInAppIndex = cursor.getColumnIndex("promo_in_app");
        this.themeIndex = cursor.getColumnIndex("theme");
        this.showAsIndex = cursor.getColumnIndex("show_as");
        this.rulesIndex = cursor.getColumnIndex("rules");
        this.uniqueKeyIndex = cursor.getColumnIndex("unique_key");
    }
}
