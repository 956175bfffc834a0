/*
 * Tracks images in the "recent" table, keyed by the image URI string in _id, with a local file, an
 * uploaded uri plus its dimensions and date, iws tags, a hidden flag and an optional celebrity.
 * addRemote creates a hidden row, or refreshes an existing one through recordChosen, which bumps
 * the date and merges iws. putRemote2 records an upload's result. getOriginalImage, getRecentImage
 * and getSize read sizes back, with -1 for NULL dimensions. clearUri, removeRecent and
 * removeRecents clear or delete rows, and changes signal observers of recentUri.
 */
package com.velvador.photostudio.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class RecentImageSource implements Closeable {
    public static final String TAG = UtilsCommon.getTag(RecentImageSource.class.getSimpleName());

    /**
     * Columns spanning both the local original and the uploaded copy of an entry.
     */
    public static final String[] PROJECTION = {
      "_id", "uri", "file", "email_notifications",
      "original_width", "original_height",
      "upload_width", "upload_height", "celebrity" };

    public final DbImpl database;
    public final Context context;

    @SuppressLint("StaticFieldLeak")
    public static volatile RecentImageSource instance = null;

    /**
     * Double-checked locking on the volatile field, synchronizing on the TAG string.
     */
    public static RecentImageSource getInstance(Context context) {
        RecentImageSource localInstance = instance;
        if (null == localInstance) {
            synchronized (TAG) {
                localInstance = instance;
                if (null == localInstance) {
                    instance = localInstance = new RecentImageSource(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * The shared instance keeps the application context rather than the caller's context.
     */
    public RecentImageSource(final Context context) {
        this.context = context.getApplicationContext();
        this.database = DbImpl.getInstance(this.context);
    }

    public static final Uri recentUri = Utils.buildContentUri("recent_ui");

    /**
     * With CONFLICT_IGNORE, an existing row with the same _id is left untouched and rowId is -1,
     * so true means a new hidden row was created. A non-empty iws also stores NULL in
     * email_notifications.
     */
    public boolean insertRemote(Uri cloudFile, String iws, String celebrity) {
        final ContentValues v = new ContentValues(6);
        v.put("_id", cloudFile.toString());
        v.put("date", DbHelper.utcTimestamp());
        v.put("is_hidden", 1);
        if (!TextUtils.isEmpty(iws)) {
            v.put("iws", iws);
            v.putNull("email_notifications");
        }
        if (!TextUtils.isEmpty(celebrity)) {
            v.put("celebrity", celebrity);
        }
        SQLiteDatabase dbWritable = database.getWritableDatabase();
        final long rowId = dbWritable.insertWithOnConflict("recent",
          null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return rowId >= 0;
    }

    /**
     * For a row that already exists, only the date, is_hidden and iws are refreshed; celebrity is
     * not applied on that path.
     */
    public void addRemote(Uri cloudFile, String iws, String celebrity) {
        if (!insertRemote(cloudFile, iws, celebrity)) {
            recordChosen(cloudFile, iws);
        }
    }

    // Can return null if database query throws an exception
    public SizedImageUri getOriginalImage(final Uri filename) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase dbReadable = database.getReadableDatabase();
            cursor = dbReadable.query("recent", new String[] {
                    "file", "original_width", "original_height"},
                  "_id=?", new String[] {filename.toString()}, null, null, "date DESC");

        if (cursor != null && cursor.moveToFirst()) {
            final String file = cursor.getString(cursor.getColumnIndex("file"));
            if (TextUtils.isEmpty(file)) {
                return null;
            }
            Uri uri = TextUtils.isEmpty(file) ? null : Utils.parseUriOrNull(file);
            // An unparsable file string still returns a result, with Uri.EMPTY and the stored
            // size.
            if (uri == null)
                uri = Uri.EMPTY;
            int index = cursor.getColumnIndex("original_width");
            int width = cursor.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(index);
            index = cursor.getColumnIndex("original_height");
            int height = cursor.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(index);
            return new SizedImageUri(uri, new Size(width, height));
        }
        return null;
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    // Can return null if database getReadableDatabase() throws an exception
    public SizedImageUri getRecentImage(final Uri filename) {
        Cursor c = null;
        try {
            c = database.getReadableDatabase().query("recent",
                    new String[] { "uri", "upload_width", "upload_height"},
                    "_id=? and upload_date >= date('now','-1 day')", new String[] { filename.toString()}, null, null, "date DESC");

        if (c != null && c.moveToFirst()) {
            final Uri uri = Utils.parseUriOrNull(c.getString(c.getColumnIndex("uri")));
            // A missing or empty uploaded uri, such as one cleared by clearUri, counts as no
            // usable upload.
            if (UtilsCommon.isEmptyUri(uri)) {
                return null;
            }
            int index = c.getColumnIndex("upload_width");
            int width = c.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : c.getInt(index);
            index = c.getColumnIndex("upload_height");
            int height = c.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : c.getInt(index);
            return new SizedImageUri(uri, new Size(width, height));
        }
        return null;
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(c);
        }
        return null;
    }

    /**
     * Matches on the uploaded uri column, not _id, and uses the newest row. NULL dimensions become
     * -1. No row or any error gives null.
     */
    public Size getSize(final String filename) {
        Cursor c = null;
        try {
            c = database.getReadableDatabase().query("recent",
                    new String[] { "upload_width", "upload_height" },
                    "uri=?", new String[] { filename }, null, null, "date DESC");

            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex("upload_width");
                int width = c.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : c.getInt(index);
                index = c.getColumnIndex("upload_height");
                int height = c.getType(index) == Cursor.FIELD_TYPE_NULL ? -1 : c.getInt(index);
                return new Size(width, height);
            }
            return null;
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(c);
        }
        return null;
    }

    /**
     * Sets uri to NULL on every row holding that uploaded uri. Observers are notified only when
     * exactly one row changed. Errors are logged, reported to analytics and swallowed.
     */
    public void clearUri(final Uri recentfile) {
        try {
            final String where = "uri=?";
            final String[] args = new String[]{recentfile.toString()};

            final ContentValues v = new ContentValues(1);
            v.putNull("uri");

            SQLiteDatabase dbWritable = database.getWritableDatabase();
            synchronized (this) {
                final int n = dbWritable.update("recent", v, where, args);
                if (1 == n) {
                    context.getContentResolver().notifyChange(recentUri, null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.reportException(t, context);
        }
    }

    /**
     * "? IN (_id, file)" matches rows whose key or local file equals the string. A notification is
     * sent only when exactly one row is deleted. Failure to open the database happens outside the
     * try and propagates.
     */
    public void removeRecent(final Uri recentfile) {
        Log.v(TAG, "removeRecent:" + recentfile);
        final SQLiteDatabase dbWritable = database.getWritableDatabase();
        try {
            final String where = "? IN (_id, file)";
            final String[] args = new String[] { recentfile.toString()};
            synchronized (this) {
                final int n = dbWritable.delete("recent", where, args);
                if (1 == n) {
                    context.getContentResolver().notifyChange(recentUri, null);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Deletes by the file column in chunks of at most 50 placeholders, all in one transaction.
     * Example: 120 paths run offsets 0, 1 and 2 over [0,50), [50,100) and [100,120). A chunk that
     * throws is reported and skipped, so the returned count covers only the chunks that succeeded.
     */
    public int removeRecents(final List<String> recentfiles) {
        final int total = recentfiles.size();
        if (total <= 0) {
            return 0;
        }

        int deleted = 0;
        final SQLiteDatabase dbWritable = database.getWritableDatabase();
        synchronized (this) {
            dbWritable.beginTransaction();
            try {
                for (int offset = 0; offset * 50 < total; offset++) {
                    final int from = offset * 50, to = Math.min(total, from + 50);
                    final List<String> subrecentfiles = recentfiles.subList(from, to);
                    try {
                        final String[] whereArgs = new String[subrecentfiles.size()];
                        for (int j = 0; j < whereArgs.length; j++) {
                            // String.valueOf turns a null entry into the text "null".
                            whereArgs[j] = String.valueOf(subrecentfiles.get(j));
                        }
                        final String where = "file IN (" + TextUtils.join(", ", Collections.nCopies(whereArgs.length, "?")) + ")";
                        final int n = dbWritable.delete("recent", where, whereArgs);
                        if (n > 0) {
                            deleted += n;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AnalyticsUtils.reportException(t, context);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.reportException(t, context);
            } finally {
                // The transaction is committed, and observers notified, only when at least one row
                // was deleted.
                if (deleted > 0) {
                    dbWritable.setTransactionSuccessful();
                }
                dbWritable.endTransaction();
                if (deleted > 0) {
                    context.getContentResolver().notifyChange(recentUri, null);
                }
            }
        }

        Log.v(TAG, "Deleted " + deleted + "/" + total + " recents");
        return deleted;
    }

    /**
     * Bumps date to now. A row with a NULL file stays hidden (1), and one with a file becomes
     * visible (0). Synchronizing on the class keeps the read and rewrite of iws from interleaving
     * with another recordChosen call. When no row matches, the update changes nothing.
     */
    public void recordChosen(final Uri recentfile, String iws) {
        final String where = "_id=?";
        final String[] args = new String[] {recentfile.toString()};
        final ContentValues v = new ContentValues(3);
        v.put("date", DbHelper.utcTimestamp());

            SQLiteDatabase dbWritable = database.getWritableDatabase();

            synchronized (RecentImageSource.class) {
                String old_iws = null;
                Cursor c = null;
                try {
                    c = dbWritable.query("recent", new String[]{"file", "iws"}, where, args, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        v.put("is_hidden", c.isNull(0) ? 1 : 0);
                        old_iws = c.getString(1);
                    }
                } finally {
                    UtilsCommon.closeSilently(c);
                }
                // New tags are appended with a '|' separator unless old_iws already contains them
                // as a substring. Example: old "a|b" plus "c" gives "a|b|c", while plus "b" leaves
                // it unchanged.
                if (!TextUtils.isEmpty(iws)) {
                    if (TextUtils.isEmpty(old_iws)) {
                        v.put("iws", iws);
                    } else {
                        if (!old_iws.contains(iws)) {
                            v.put("iws", old_iws + "|" + iws);
                        }
                    }
                }
                final int n = dbWritable.update("recent", v, where, args);
                if (1 == n) {
                    context.getContentResolver().notifyChange(recentUri, null);
                } else {
                    String message = "chosen(" + recentfile + ") nothing to update";
                }
            }
    }

    /**
     * First updates the row keyed by recentfile. When that does not change exactly one row, it
     * inserts a hidden row instead. CONFLICT_REPLACE replaces any row conflicting on the key, so
     * that row's other columns are lost.
     */
    public void putRemote2(Uri recentfile, Uri uri, Size upload_size) throws IllegalArgumentException {
        final ContentValues v = new ContentValues(6);
        v.put("uri", uri.toString());
        v.put("upload_date", DbHelper.utcTimestamp());
        // A null size stores NULL dimensions, which the readers map to -1.
        v.put("upload_width", upload_size == null ? null : upload_size.width);
        v.put("upload_height", upload_size == null ? null : upload_size.height);

        final String where = "_id=?";

        final String[] args = new String[] {recentfile.toString()};

        SQLiteDatabase dbWritable = database.getWritableDatabase();

        final int n = dbWritable.update("recent", v, where, args);
        if (1 != n) {
            v.put("_id", recentfile.toString());
            v.put("is_hidden", 1);
            final long rowId = dbWritable.insertWithOnConflict("recent", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            if (-1L == rowId) {
                String message = "putRemote(" + recentfile + ") insert failed";
            }
        }
    }

    /**
     * Does nothing; the shared database is not closed here.
     */
    @Override
    public void close() {

    }
}
