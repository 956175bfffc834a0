/*
 * Stores one record per image id in the "face" table (detection flag, type, taken and modified
 * dates) and reads those records back as FaceImage objects. Single records are written with
 * insert-or-replace, and a batch is deleted inside one transaction. Reads can load the whole
 * table, keyed by id, together with its latest taken date, or look up one row through the numeric
 * id at the end of a content URI. Writes that add a detected face or remove rows signal observers
 * of faceUri.
 */
package com.velvador.photostudio.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;

import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.sql.Timestamp;

public class FacesSource {
    private static final String TAG = UtilsCommon.getTag(FacesSource.class.getSimpleName());
    public static volatile FacesSource instance = null;

    public final Context context;
    public final DbImpl database;

    public static final Uri faceUri = Utils.buildContentUri("face");

    public FacesSource(Context context) {
        this.context = context.getApplicationContext();
        this.database = DbImpl.getInstance(context);
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's application context is
     * used; contexts passed on later calls are ignored.
     */
    public static FacesSource getInstance(final Context context) {
        FacesSource localInstance = instance;
        if (null == localInstance) {
            synchronized (FacesSource.class) {
                localInstance = instance;
                if (null == localInstance) {
                    instance = localInstance = new FacesSource(context.getApplicationContext());
                }
            }
        }
        return localInstance;
    }

    /**
     * CONFLICT_REPLACE overwrites an existing row with the same _id in full. Observers are
     * notified only when faceDetection is true, so storing a not-detected record stays silent.
     * insertWithOnConflict returns -1 on failure, which makes the result false.
     */
    public boolean insertFace(int id, boolean faceDetection, int type, Long dateTaken, long dateModified) {
        final ContentValues values = new ContentValues(6);
        values.put("_id", id);
        values.put("face_detection", faceDetection);
        values.put("type", type);
        // A NULL datetaken lets FaceImage fall back to date_modified when the row is read.
        if (dateTaken == null) {
            values.putNull("datetaken");
        } else {
            values.put("datetaken", dateTaken);
        }
        values.put("date_modified", dateModified);
        final long rowID = database.getWritableDatabase().insertWithOnConflict("face",
              null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (faceDetection) {
            context.getContentResolver().notifyChange(faceUri, null);
        }
        return rowID >= 0;
    }

    /**
     * Runs one delete per entry by entry.id, not by the array key, inside a single transaction. If
     * a delete throws, the transaction ends unsuccessful and is rolled back, the exception
     * propagates and no notification is sent. An empty array returns 0 and notifies nobody.
     */
    public int deleteFaces(SparseArray<FaceImage> faces) throws SQLiteException {

        int rows = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            db.beginTransaction();
            int size = faces.size();
            for (int i = 0; i < size; i++) {
                FaceImage entry = faces.get(faces.keyAt(i));
                rows += db.delete("face", "_id==?",
                        new String[]{Integer.toString(entry.id)});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (rows > 0) {
            context.getContentResolver().notifyChange(faceUri, null);
        }
        return rows;
    }

    /**
     * The Long is the largest dateTaken after the FaceImage fallback. Example: rows with dateTaken
     * 1000 and 5000, plus one with NULL datetaken and date_modified 7 (becoming 7000), give 7000.
     * An empty table gives an empty array and 0.
     */
    public Pair<SparseArray<FaceImage>, Long> getAllFaces() throws SQLiteException {
        Cursor cursor = null;
        SQLiteDatabase db = database.getReadableDatabase();
        SparseArray<FaceImage> faceImages = new SparseArray<>();
        long maxDate = 0;
        try {
            cursor = db.query("face", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    FaceImage faceImage = new FaceImage(cursor);
                    maxDate = maxDate < faceImage.dateTaken ? faceImage.dateTaken : maxDate;
                    faceImages.append(faceImage.id, faceImage);
                } while (cursor.moveToNext());
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return Pair.create(faceImages, maxDate);
    }

    /**
     * ContentUris.parseId reads the last path segment. A non-numeric segment, or no matching row,
     * yields null.
     */
    public FaceImage getFace(final Uri faceImageId) throws SQLiteException {
        Long id = null;
        try {
            id = ContentUris.parseId(faceImageId);
        } catch (Throwable e) {
            // not a numeric id
        }
        if (id == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = database.getReadableDatabase();
            cursor = db.query("face", null, "_id == ?",
              new String[]{id.toString()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new FaceImage(cursor);
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    /**
     * The constructor reads columns by position (0 _id, 2 face_detection, 3 type, 4 datetaken, 5
     * date_modified), so it depends on the table's column order; column 1 is not read. dateTaken
     * is in milliseconds and dateModified in seconds.
     */
    public static class FaceImage {
        public int id;
        public boolean detected;
        public int type;
        public long dateTaken;
        public long dateModified;

        public FaceImage(final Cursor c) {
            id = c.getInt(0);
            // Only a stored 1 counts as detected; any other value reads as false.
            detected = c.getInt(2) == 1;
            type = c.getInt(3);
            dateModified = c.getLong(5);
            Long imageDateTaken = c.isNull(4) ? null : c.getLong(4);
            // A null or zero datetaken falls back to dateModified (seconds) in ms, so dateTaken is 0
            // only when dateModified is also 0.
            dateTaken = imageDateTaken == null || imageDateTaken == 0 ? dateModified * 1000 : imageDateTaken;
        }

        /**
         * dateModified is scaled by 1000 because it is held in seconds, while dateTaken is already
         * in milliseconds.
         */
        @Override
        public String toString() {
            return "FaceImage{" +
              "id=" + id +
              ", detected=" + detected +
              ", type=" + type +
              ", dateTaken=" + new Timestamp(dateTaken) +
              ", dateModified=" + new Timestamp(dateModified * 1000L) +
              '}';
        }
    }
}
