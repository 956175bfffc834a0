package com.velvador.photostudio.activities;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media provider for tests (Robolectric has none): an images table that a test fills
 * as a camera or gallery app would, by insert and then writing the bytes through the returned
 * uri; queries of the images collection, and the files to read back.
 */
public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT,"
                + " bucket_display_name TEXT, datetaken INTEGER, date_modified INTEGER, date_added INTEGER,"
                + " is_pending INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0, relative_path TEXT, _data TEXT)");
        return true;
    }

    private static boolean isImages(Uri uri) {
        return uri.getPath() != null && uri.getPath().startsWith("/external/images/media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isImages(uri)) return null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("images");
        if (uri.getPathSegments().size() > 3) builder.appendWhere("_id=" + ContentUris.parseId(uri));
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis();
        row.put(MediaStore.Images.Media.DATE_TAKEN, now);
        row.put("date_added", now / 1000);
        row.put("date_modified", now / 1000);
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        row.put("_data", new File(dir, now + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, "_id=?", new String[]{Long.toString(ContentUris.parseId(uri))});
    }
}
