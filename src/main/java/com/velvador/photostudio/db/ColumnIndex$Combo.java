/*
 * Caches the positions of the "virtual_id" and "_extras" columns of a cursor, each -1 when absent.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$Combo
{
    public final int virtualIdIndex;
    public final int extrasIndex;

    public ColumnIndex$Combo(Cursor cursor)
    {
        this.virtualIdIndex = cursor.getColumnIndex("virtual_id");
        this.extrasIndex = cursor.getColumnIndex("_extras");
    }
}
