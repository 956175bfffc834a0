/*
 * Runs as a WorkManager job over the direct entries of the app cache dir and removes the matching
 * share files there.
 */
package com.velvador.photostudio.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Worker that deletes files in the cache dir whose names start with "PhotoLab_" and pass AppHelpers.isMediaFileName.
 */
public class ShareCacheCleanerService extends Worker {
    public static final String TAG = UtilsCommon.getLogTag(ShareCacheCleanerService.class.getSimpleName());

    public ShareCacheCleanerService(Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Every path ends in Result.success, including a missing cache dir, no matching files or a
        // thrown error, so WorkManager never retries this job.
        try {
            File dir = UtilsCommon.getCacheDir(getApplicationContext());
            if (!dir.isDirectory()) {
                return Result.success();
            }
            File[] entries = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename) &&
                            !filename.equals(null) &&
                            filename.startsWith("PhotoLab_") &&
                            AppHelpers.isMediaFileName(filename);
                }
            });

            if (UtilsCommon.isEmptyArray(entries)) {
                return Result.success();
            }
            for (File entry : entries) {
                // A failed delete is only logged, and the remaining files are still tried.
                if (!entry.delete()) {
                    Log.e(TAG, "Share cached file was not deleted: " + entry.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // Errors are reported to analytics instead of failing the work.
            AnalyticsUtils.reportException(e, getApplicationContext());
            e.printStackTrace();
        }
        return Result.success();
    }
}
