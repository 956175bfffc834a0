/*
 * Reads the content JSON for one tab, parses it into Content.Screen.Options and lets a subclass
 * turn those options into its result.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.gson.Helper;

public abstract class TabOptionsLoader<Data> extends BasicCursorDataLoader<Data> {
    public final int tabId;

    public TabOptionsLoader(Context context, int tabId) {
        super(context);
        this.tabId = tabId;
    }

    @Override
    public CompatCursor openCursor() {
        return DbHelper.getInstance(context).queryTabContent(tabId);
    }

    @Override
    public Data parseCursor(Cursor cursor) {
        final String json = DbHelper.firstString(cursor);
        // Null or empty JSON skips Gson and passes null on, so every parseOptions must accept a
        // null argument.
        Content.Screen.Options options = TextUtils.isEmpty(json)
                ? null
                : Helper.getConfigGson().fromJson(json, Content.Screen.Options.class);
        return parseOptions(options);
    }

    public abstract Data parseOptions(Content.Screen.Options options);
}
