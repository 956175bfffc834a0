/*
 * Reads one tab row by tabId and returns the toolbar color of that tab's theme.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;

import com.velvador.photostudio.db.ColumnIndex$Tab;
import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.Tab;

public class ProfileTabsBgLoader extends BasicCursorDataLoader<Integer> {
    public final int tabId;

    public ProfileTabsBgLoader(Context context, int tabId) {
        super(context);
        this.tabId = tabId;
    }

    @Override
    public CompatCursor openCursor() {
        return DbHelper.getInstance(context).queryTab(tabId);
    }

    @Override
    public Integer parseCursor(Cursor cursor) {
        // When queryTab yields no row the result is null, so callers must handle a missing color.
        if (cursor.moveToFirst()) {
            // A full Tab is built from the row only to read theme.toolbarColor.
            return new Tab(context, cursor, new ColumnIndex$Tab(cursor)).theme.toolbarColor;
        }
        return null;
    }
}
