/*
 * Deletes from disk the files behind recent-image entries whose id contains the internal camera
 * temp marker, as one-shot WorkManager work. It reads the matching ids from the recent table,
 * parses each id as a URI and deletes the regular file at that URI's path. The table rows are left
 * unchanged. Every failure is printed and swallowed, so the work always reports success.
 */
package com.velvador.photostudio.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;

public class InternalCameraFileCleanerService extends Worker {
    public static final String TAG = UtilsCommon.getTag(InternalCameraFileCleanerService.class.getSimpleName());

    public InternalCameraFileCleanerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Cursor cursor = null;

        try {
            Context context = getApplicationContext();
            RecentImageSource recentSource = RecentImageSource.getInstance(context);
            SQLiteDatabase db = recentSource.database.getReadableDatabase();
            // Recent entries created from internal camera temp captures
            cursor = db.query(
                    "recent",
                    new String[]{"_id"},
                    "_id LIKE ? AND file IS NOT NULL",
                    new String[]{"%temp_camera_internal_%"},
                    null,
                    null,
                    null
            );
            // A closed or empty cursor means there is nothing to delete; returning here still runs
            // the finally block, which closes the cursor.
            if (cursor.isClosed() || cursor.getCount() <= 0) return Result.success();

            if (!cursor.moveToFirst()) return Result.success();

            do {
                String uriString = cursor.getString(0);
                // In a do-while, continue jumps to moveToNext, so an empty id only skips that row.
                if (TextUtils.isEmpty(uriString)) continue;

                Uri uri = Uri.parse(uriString);
                String path = uri.getPath();
                if (TextUtils.isEmpty(path)) continue;

                File file = new File(path);
                // Directories and missing paths are skipped, and the delete result is not checked,
                // so a file that cannot be removed stays without any log.
                if (file.isFile()) {
                    file.delete();
                }
            } while (cursor.moveToNext());

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            UtilsCommon.closeCursor(cursor);
        }

        return Result.success();
    }
}
