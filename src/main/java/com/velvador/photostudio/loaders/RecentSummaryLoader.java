/*
 * Summarizes the recent-images table as the list of visible items plus two flags about items that
 * lack an iws value. openCursor builds one raw SQL query that joins recent rows to face rows and
 * leaves out hidden rows. parseCursor scans the result twice: once for the flags and once for the
 * items. The flag columns are found by position, so they depend on the column order written into
 * the query.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.velvador.photostudio.db.ColumnIndex$RecentPublic;
import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringUtils;

public class RecentSummaryLoader extends BasicCursorDataLoader<RecentSummaryLoader.Data> {
    public RecentSummaryLoader(Context context) {
        super(context);
    }

    @Override
    public CompatCursor openCursor() {
        RecentImageSource source = RecentImageSource.getInstance(context);
        SQLiteDatabase readableDatabase = source.database.getReadableDatabase();
        // The query selects r plus each PROJECTION column, then f.face_detection and r.iws, from
        // recent as r. It left joins face as f where the recent id equals the recent-id prefix, a
        // slash and the face id, keeps rows where NOT(r.is_hidden) holds, and orders by r.date
        // descending.
        StringBuilder builder = new StringBuilder("select r.");
        StringUtils.appendAll(builder, TextUtils.join(", r.", RecentImageSource.PROJECTION), ", f.", "face_detection", ", r.");
        StringUtils.appendAll(builder, "iws", " from ", "recent", " as r");
        builder.append(" left join ");
        builder.append("face");
        builder.append(" as f on '");
        builder.append(UtilsCommon.getRecentIdPrefix());
        builder.append("/'||f.");
        StringUtils.appendAll(builder, "_id", "=r.", "_id", " where NOT(r.");
        StringUtils.appendAll(builder, "is_hidden", ")", " order by r.", "date");
        StringBuilder query = builder.append(" DESC").append(';');
        // The RecentImageSource instance's monitor is held while the query runs, so it cannot
        // overlap other code synchronized on that same instance.
        synchronized (source) {
            Cursor cursor = readableDatabase.rawQuery(query.toString(), null);
            return new CompatCursor(cursor, source.context.getContentResolver(), RecentImageSource.recentUri);
        }
    }

    @Override
    public Data parseCursor(Cursor cursor) {
        final Pair<Boolean, Boolean> pair;
        if (cursor.moveToFirst()) {
            // face_detection follows the public columns, iws comes right after it
            int faceDetectionIndex = RecentImageSource.PROJECTION.length;
            int iwsIndex = faceDetectionIndex + 1;
            boolean hasMissingIws = false;
            boolean hasFaceWithoutIws = false;
            do {
                // A NULL or empty iws sets the first flag. The scan stops at the first such row
                // whose face_detection is 1, because both flags are then true.
                if (cursor.isNull(iwsIndex) || TextUtils.isEmpty(cursor.getString(iwsIndex))) {
                    hasMissingIws = true;
                    if (cursor.getInt(faceDetectionIndex) == 1) {
                        hasFaceWithoutIws = true;
                        break;
                    }
                }
            } while (cursor.moveToNext());
            pair = new Pair<>(hasMissingIws, hasFaceWithoutIws);
        } else {
            pair = new Pair<>(Boolean.FALSE, Boolean.FALSE);
        }
        // The second pass restarts at the first row, so the items include every row in
        // date-descending order, not only the rows the stopped scan reached.
        ArrayList<RecentItem> list = new ArrayList<>(cursor.getCount());
        if (cursor.moveToFirst()) {
            final ColumnIndex$RecentPublic publicIndex = ColumnIndex$RecentPublic.getInstance(cursor);
            while (true) {
                final String path = cursor.getString(publicIndex.idIndex);
                final String name = cursor.getString(publicIndex.uriIndex);
                list.add(new RecentItem(path, name));
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        return new Data(pair.first, pair.second, list);
    }

    public static class RecentItem {
        public final String path;
        public final String name;

        public RecentItem(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    /**
     * The first flag is true when some visible row lacks iws, and the second when such a row also
     * has face_detection 1. Both are FALSE for an empty result.
     */
    public static class Data {
        public final Boolean hasUndetectedFaces;
        public final Boolean hasHiddenItems;
        public final List<RecentItem> items;
        public Data(Boolean hasUndetectedFaces, Boolean hasHiddenItems, List<RecentItem> items) {
            this.hasUndetectedFaces = hasUndetectedFaces;
            this.hasHiddenItems = hasHiddenItems;
            this.items = items;
        }
    }
}
