/*
 * Loads the toolbar theme for a group. openCursor does the work: for one variant it reads the
 * group's theme JSON from the groups table, parses it and stores a ToolbarTheme in theme. It then
 * returns a cursor over DbHelper.tabUri. parseCursor ignores that cursor and returns the stored
 * theme, so the two calls must run in that order.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.ToolbarTheme;
import com.velvador.photostudio.models.config.Theme;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class ThemeLoader extends BasicCursorDataLoader {
    public final int variant;
    public final int groupId;
    /**
     * Stays null when the variant differs, no group row matches, the theme column is empty, or
     * reading or parsing fails.
     */
    public ToolbarTheme theme;

    public ThemeLoader(Context context, int variant, int groupId) {
        super(context);
        this.variant = variant;
        this.groupId = groupId;
    }

    @Override
    public CompatCursor openCursor() {
        DbHelper dbHelper = DbHelper.getInstance(context);
        Theme groupTheme = null;
        // Only this variant reads the theme stored in the group row
        if (variant == 2300000) {
            SQLiteDatabase db = dbHelper.dbImpl.getReadableDatabase();
            // Selects by _id with groupId bound as a selection argument.
            Cursor cursor = db.query("groups", new String[]{"theme"},
                    "_id=?",
                    new String[]{Integer.toString(groupId)}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read.
                    if (cursor.moveToFirst()) {
                        String json = cursor.getString(0);
                        if (!TextUtils.isEmpty(json)) {
                            groupTheme = Helper.getConfigGson().fromJson(json, Theme.class);
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                } finally {
                    UtilsCommon.closeSilently(cursor);
                }
            }
        }
        // Reassigned on every openCursor, so a theme from an earlier load never carries over to a
        // group without one.
        theme = groupTheme != null ? new ToolbarTheme(groupTheme) : null;
        return Utils.createCompatCursor(context.getContentResolver(), DbHelper.tabUri);
    }

    @Override
    public Object parseCursor(Cursor cursor) {
        return theme;
    }
}
