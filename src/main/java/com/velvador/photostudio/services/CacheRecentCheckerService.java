/*
 * Background service that removes rows from the recent-images table when their files are gone. A
 * start command that carries a session_id extra launches an AsyncTask on the Utils serial
 * executor. The task reads each row's file and uri columns, checks the file against sorted
 * listings of the internal and external cache source directories or against the file system, and
 * deletes the missing rows in one removeRecents call. When the task finishes without being
 * cancelled, the service stops itself, and destroying the service cancels any unfinished task.
 */
package com.velvador.photostudio.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CacheRecentCheckerService extends BaseService {

    public static final String logTag = UtilsCommon.getTag(CacheRecentCheckerService.class.getSimpleName());

    /**
     * Only the latest task is kept, and a later start command replaces it.
     */
    public WorkerThread workerThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the worker thread. Errors from cancel are only printed, so
        // onDestroy still completes.
        if (workerThread != null && workerThread.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                workerThread.cancel(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // justIn stays true when the intent, its extras or the session_id key is missing. Only the
        // key's presence is checked, not its value.
        boolean justIn = true;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("session_id")) {
                    justIn = false;
                }
            }
        }
        if (justIn) {
            Log.e(logTag, "Invalid input data: " + intent);
            // The service stops only when no task is active, so a bad start does not end a scan
            // that is already running.
            if (workerThread == null || workerThread.getStatus() == AsyncTask.Status.FINISHED) {
                stopSelf();
            }

            // This is returned for invalid input too, so the system can redeliver the intent if
            // the process is killed.
            return Service.START_REDELIVER_INTENT;
        }

        // A RUNNING task is cancelled and replaced, so the scan restarts from the first row. A
        // PENDING task will run anyway, so it is kept and this start adds nothing. A FINISHED task
        // is simply replaced.
        if (workerThread != null) {
            try {
                switch (workerThread.getStatus()) {
                    case RUNNING: {
                        workerThread.cancel(true);
                    }
                    break;
                    case PENDING: {
                        return Service.START_STICKY;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        workerThread = new WorkerThread();
        workerThread.executeOnExecutor(Utils.serialExecutor);

        return Service.START_STICKY;
    }

    public class WorkerThread extends AsyncTask<Void, Void, Void> {
        // removes recent entries whose cached or local files no longer exist
        @Override
        public Void doInBackground(Void... params) {
            // This exits early when the task was cancelled before it got a thread.
            if (isCancelled()) {
                return null;
            }

            Cursor cursor = null;
            try {
                RecentImageSource source = RecentImageSource.getInstance(CacheRecentCheckerService.this);
                cursor = source.database.getReadableDatabase().
                        query("recent", new String[]{"file", "uri"}, null, null, null, null, null);
                if (cursor.isClosed()) {
                    return null;
                }

                int numRows;
                // An empty table means there is nothing to prune. The finally block still closes
                // the cursor.
                if ((numRows = cursor.getCount()) <= 0) {
                    return null;
                }

                if (!cursor.moveToFirst()) {
                    return null;
                }

                // The listing is sorted once, before the row loop. An empty listing is set to
                // null, so rows under this directory fall through to the direct file check. For
                // example, an empty cache directory sends its rows to the isFile test.
                File cacheDir = new File(getCacheDir().getAbsolutePath() + File.separator + CacheAndUpload.sourceDir);
                String cacheDirUri = Uri.fromFile(cacheDir).toString();
                String[] cacheDirContent = cacheDir.list();
                if (cacheDirContent != null) {
                    if (cacheDirContent.length <= 0) {
                        cacheDirContent = null;
                    } else {
                        Arrays.sort(cacheDirContent);
                    }
                }

                // getExternalCacheDir can return null. In that case only the internal-cache and
                // file-system checks apply.
                File externalCacheDir = getExternalCacheDir();
                String externalCacheDirUri = null;
                String[] externalCacheDirContent = null;
                if (externalCacheDir != null) {
                    File f = new File(externalCacheDir.getAbsolutePath() + File.separator + CacheAndUpload.sourceDir);
                    externalCacheDirUri = Uri.fromFile(f).toString();
                    externalCacheDirContent = f.list();
                    if (externalCacheDirContent != null) {
                        if (externalCacheDirContent.length <= 0) {
                            externalCacheDirContent = null;
                        } else {
                            Arrays.sort(externalCacheDirContent);
                        }
                    }
                }

                // Collects values of the file column, which removeRecents uses to pick the rows to
                // delete.
                ArrayList<String> ids = new ArrayList<>(numRows);

                String filePath;
                String fileUri;
                File checkFile;
                do {
                    filePath = cursor.getString(0);
                    // Rows with an empty file path are skipped and never removed.
                    if (TextUtils.isEmpty(filePath)) {
                        Log.e(logTag, "Hot fix #1827 (filePath = NULL)");
                        continue;
                    }
                    fileUri = cursor.getString(1);
                    // A non-empty uri that is not a valid URL marks the row for removal without
                    // any check of its file.
                    if (!TextUtils.isEmpty(fileUri) && !URLUtil.isValidUrl(fileUri)) {
                        ids.add(filePath);
                        continue;
                    }

                    // The external directory is tested first. The name looked up is the text after
                    // the last separator, so ".../source/abc.jpg" is searched for as "abc.jpg" in
                    // the sorted listing.
                    if (externalCacheDirContent != null && filePath.startsWith(externalCacheDirUri)) {
                        if (!Utils.containsObject(externalCacheDirContent, filePath.substring(filePath.lastIndexOf(File.separator) + 1))) {
                            ids.add(filePath);
                        }
                    } else if (cacheDirContent != null && filePath.startsWith(cacheDirUri)) {
                        if (!Utils.containsObject(cacheDirContent, filePath.substring(filePath.lastIndexOf(File.separator) + 1))) {
                            ids.add(filePath);
                        }
                    } else {
                        // Any other path is parsed as a URI and checked as a local file. isFile is
                        // false both for a missing file and for a directory.
                        checkFile = new File(Uri.parse(filePath).getPath());
                        if (!checkFile.isFile()) {
                            ids.add(filePath);
                        }
                    }
                } while (cursor.moveToNext());

                // The delete is skipped when nothing was found or when the task was cancelled
                // during the scan.
                if (ids.size() <= 0 || isCancelled()) {
                    return null;
                }

                source.removeRecents(ids);
            } catch (Throwable e) {
                // Any failure ends the scan with only a printed stack trace.
                e.printStackTrace();
            } finally {
                UtilsCommon.closeCursor(cursor);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // A cancelled task leaves the service running, because the code that cancelled it
            // either starts a replacement or is already destroying the service.
            if (isCancelled()) {
                return;
            }

            stopSelf();
        }
    }
}
