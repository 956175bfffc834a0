/*
 * Resolves, once per cursor, the positions of the category columns so that row readers can index
 * by number instead of looking up names on every row. Every lookup goes through findColumnIndex,
 * so a "g_" column wins over a plain column of the same name.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$Category
{
    public final int idIndex;
    public final int titleIndex;
    public final int typeIndex;
    public final int newCountIndex;
    public final int previewIndex;
    public final int legacyIdIndex;
    public final int extrasIndex;
    public final int previewAspIndex;

    public ColumnIndex$Category(Cursor cursor)
    {
        this.idIndex = findColumnIndex(cursor, "_id");
        this.titleIndex = findColumnIndex(cursor, "title");
        this.typeIndex = findColumnIndex(cursor, "type");
        this.newCountIndex = findColumnIndex(cursor, "new_count");
        this.previewIndex = findColumnIndex(cursor, "preview");
        this.legacyIdIndex = findColumnIndex(cursor, "legacy_id");
        this.extrasIndex = findColumnIndex(cursor, "extras");
        this.previewAspIndex = findColumnIndex(cursor, "preview_asp");
    }

    // Prefers the "g_"-prefixed column and falls back to the plain name.
    public static int findColumnIndex(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex("g_" + column);
        // Example: with only "title" present, "g_title" gives -1 and the plain lookup supplies the
        // index; with neither present, -1 is returned.
        if (index == -1)
        {
            index = cursor.getColumnIndex(column);
        }
        return index;
    }
}
