/*
 * Reads the tab's content list from the local database for one page and content type, then mixes
 * in repeated ad entries and sorts it. openCursor runs first in the base loader's loadInBackground
 * and stores the sort and the repeat models that parseCursor later uses. The cursor is wrapped
 * with the tab notification URI, so the base loader reloads when that URI changes.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.RepeatModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.config.Sort;
import com.velvador.photostudio.utils.Sorter;

import java.util.ArrayList;
import java.util.List;

public class ContentCursorLoader extends BasicCursorDataLoader<List<TypedContent>> {

    public final int contentType;
    public final int pageIndex;
    public final String query;
    public Sort sort;
    public ArrayList<RepeatModel> repeatModels;

    public ContentCursorLoader(Context context, int contentType, int pageIndex, String query) {
        super(context);
        this.contentType = contentType;
        this.pageIndex = pageIndex;
        this.query = query;
    }

    @Override
    public CompatCursor openCursor() {
        DbHelper db = DbHelper.getInstance(context);
        // Type 2300000 takes its ad repeat models from the "effects" key; every other type uses
        // the search query as the key.
        String adsKey = contentType == 2300000 ? "effects" : query;
        repeatModels = Settings.getAdsRepeatModels(context, adsKey);
        Cursor cursor;
        // Content type codes
        switch (contentType) {
            // These three codes read the non-effects contents (false flag), 2300000 reads the
            // effects contents, and any other code throws.
            case 2200000:
            case 2400000:
            case 2500000:
                sort = db.getSort(false, pageIndex);
                cursor = db.queryContents(false, pageIndex);
                break;
            case 2300000:
                sort = db.getSort(true, pageIndex);
                cursor = db.queryContents(true, pageIndex);
                break;
            default:
                throw new IllegalArgumentException("Unknown ContentType: " + contentType);
        }
        // queryContents notifies on tabUri, which the config sync signals once it stores a new config.
        return new CompatCursor(cursor, context.getContentResolver(), DbHelper.tabUri);
    }

    @Override
    public List<TypedContent> parseCursor(Cursor cursor) {
        ArrayList<TypedContent> result = DbHelper.readTypedContent(context, cursor);
        // Repeat models are inserted before sorting, so Sorter sees the full list, ad entries
        // included.
        RepeatModel.fillContentList(result, repeatModels, 0);
        Sorter.sort(context, result, sort, query);
        return result;
    }
}
