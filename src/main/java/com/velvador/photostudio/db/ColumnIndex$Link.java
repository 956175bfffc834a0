/*
 * Keeps only the position of the "_extras" column, or -1 when the cursor lacks it.
 */
package com.velvador.photostudio.db;

import android.database.Cursor;

public class ColumnIndex$Link
{
    public final int extrasIndex;

    public ColumnIndex$Link(Cursor cursor)
    {
        cursor.getColumnIndex("_id");
        this.extrasIndex = cursor.getColumnIndex("_extras");
    }
}
