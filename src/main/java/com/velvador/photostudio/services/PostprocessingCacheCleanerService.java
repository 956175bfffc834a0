/*
 * Deletes files from the postprocessing cache directory and can spare one file. The cleaning runs
 * either directly through cleanCachedFiles or as queued WorkManager work. enqueueCleanup stores
 * the URI to spare in the work input and appends the request to one unique chain named by the tag,
 * so cleanups run one after another. cancelCleanup cancels every request with that tag. doWork
 * parses the stored URI and runs the same cleaning, stopping early if WorkManager stops the
 * worker.
 */
package com.velvador.photostudio.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import unnamed.IgnoreNameFilter;

public class PostprocessingCacheCleanerService extends Worker {
    public static final String TAG = UtilsCommon.getTag(PostprocessingCacheCleanerService.class.getSimpleName());

    public PostprocessingCacheCleanerService(Context context, WorkerParameters params) {
        super(context, params);
    }


    public static void cancelCleanup(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }

    public static void enqueueCleanup(Context context, @Nullable Uri ignore) {
        Data data;
        if (ignore == null) {
            // Without a URI to spare the input is empty, and doWork reads no "ignore" value.
            data = Data.EMPTY;
        } else {
            Map<String, Object> inputData = new HashMap<>();
            inputData.put("ignore", ignore.toString());
            data = new Data(inputData);
            Data.toByteArrayInternal(data);
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostprocessingCacheCleanerService.class)
                .addTag(TAG)
                .setInputData(data)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND, request);
    }


    public static void cleanCachedFiles(Context context, Uri ignore, Worker worker) {
        try {
            File cacheDir = UtilsCommon.getPostprocessingCacheDir(context);
            if (!cacheDir.isDirectory()) return;

            String ignoreName = null;
            if (ignore != null && ignore.getPath().startsWith(Uri.fromFile(cacheDir).getPath())) {
                ignoreName = ignore.getLastPathSegment();
            }

            // The spared name, possibly null, decides through the filter which files are listed.
            FilenameFilter filter = new IgnoreNameFilter(ignoreName);
            File[] files = cacheDir.listFiles(filter);
            if (UtilsCommon.isNullOrEmpty(files)) return;

            for (File file : files) {
                // worker is null for direct callers; checking before each delete lets a stopped
                // worker leave the remaining files in place.
                if (worker != null && worker.isStopped()) {
                    return;
                }

                boolean deleted = file.delete();
                // A failed delete is logged and the loop goes on with the next file.
                if (!deleted) {
                    Log.e(TAG, "Postprocessing cached file was not deleted: " + file.getAbsolutePath());
                }
            }

        } catch (Throwable e) {
            // Exceptions are reported and swallowed, so callers get no signal of failure.
            AnalyticsUtils.reportException(e, context);
            e.printStackTrace();
        }
    }


    @NonNull
    @Override
    public Result doWork() {
        String ignoreStr = getInputData().getString("ignore");

        Context context = getApplicationContext();
        Uri ignore = Utils.parseUriOrNull(ignoreStr);
        cleanCachedFiles(context, ignore, this);

        // Success is returned even when nothing was deleted or cleaning stopped early, so the work
        // is never retried.
        return Result.success();
    }
}
