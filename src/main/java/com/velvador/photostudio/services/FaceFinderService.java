/*
 * Scans the device's image collection in the background to record which photos contain faces, and
 * also offers one-off checks for a single image or bitmap. A static enqueue call schedules
 * FaceFinderWorker as unique WorkManager work, and getWorkInfo observes that same unique name. The
 * worker loads stored results from FacesSource and walks MediaStore images newest first. It reuses
 * rows whose modified date is unchanged; for the rest it decodes through Glide with the
 * DetectorFit transform, runs FaceFinder and writes each result back, then deletes rows for images
 * the query no longer returned. A per-run face limit and a battery check decide when detection
 * stops for the remaining unchanged images, and LogInfo collects counts and timings logged once
 * per run.
 */
package com.velvador.photostudio.services;

import static android.os.SystemClock.uptimeMillis;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.FutureTarget;
import com.velvador.photostudio.db.FacesSource;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.face.FaceFinder;
import com.velvador.photostudio.utils.glide.Crop;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class FaceFinderService {

    public static final String TAG = UtilsCommon.getTag(FaceFinderService.class.getSimpleName());

    /**
     * Schedules a scan with limit -1, which makes the worker compute its own limit, and with
     * REPLACE, so a scan already queued or running under the shared unique name gives way to this
     * one.
     */
    public static UUID enqueueDefault(@NonNull Context context) {
        return enqueue(context, -1, ExistingWorkPolicy.REPLACE);
    }

    /**
     * Returns null without scheduling when storage permission is missing; otherwise returns the
     * new request's id. The limit travels in the input data under limit_faced_count, and the
     * unique name below must match the one in getWorkInfo so the policy applies across scans and
     * observers see the same work.
     */
    public static UUID enqueue(@NonNull Context context, int facedCountLimit, ExistingWorkPolicy policy) {
        if (!PermissionHelper.hasStoragePermission(context)) {
            return null;
        }

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(FaceFinderWorker.class);
        String name = FaceFinderWorker.TAG;
        Data.Builder options = new Data.Builder();
        options.putInt("limit_faced_count", facedCountLimit);
        builder.setInputData(options.build());
        // Finished results, including the end_reached output, stay queryable through getWorkInfo
        // for at least an hour.
        builder.keepResultsForAtLeast(1, TimeUnit.HOURS);
        OneTimeWorkRequest request = builder.addTag(name).build();
        String workId = "vicman_face_finder_unique_work_id";

        WorkManager.getInstance(context).enqueueUniqueWork(workId, policy, request);
        return request.getId();
    }

    /**
     * Observes the WorkInfo entries under the same unique name enqueue uses, so the output of the
     * latest scan can be read here.
     */
    @NonNull
    public static LiveData<List<WorkInfo>> getWorkInfo(@NonNull Context context) {
        String workId = "vicman_face_finder_unique_work_id";
        return WorkManager.getInstance(context)
                .getWorkInfosForUniqueWorkLiveData(workId);
    }

    /**
     * Detection engine passed to FaceFinder.findFaces; every call in this class passes
     * GOOGLE_ANDROID.
     */
    public enum Engine {
        ANDROID_ONLY,
        GOOGLE_ANDROID,
    }

    /**
     * Statistics for one worker run: skippedCount counts images whose stored result was reused,
     * detectedCount counts newly decoded images with at least one face, and the three Time buckets
     * hold decode, detection and whole-image durations in uptime milliseconds.
     */
    public static class LogInfo {
        public Engine engine;
        public int skippedCount = 0;
        public int detectedCount = 0;
        public Time totalTime = new Time();
        public Time decodeTime = new Time();
        public Time detectTime = new Time();

        public LogInfo(Engine engine) {
            this.engine = engine;
        }

        @Override
        public String toString() {
            return engine + ":\n"
                    + "total: " + totalTime + "\n"
                    + "decode: " + decodeTime + "\n"
                    + "detect: " + detectTime + "\n"
                    + "skippedCount: " + skippedCount + "\n"
                    + "detectedCount: " + detectedCount;
        }

        /**
         * Running sum of durations together with the number of samples added.
         */
        public static class Time {
            public int count = 0;
            public long total = 0;

            public void add(String tag, long time, boolean logAdd) {
                ++count;
                total += time;
            }

            @NonNull
            @Override
            public String toString() {
                // The average uses integer division and prints 0 before any sample, so a total of
                // 10 over 3 samples shows avg=3.
                return "time=" + total
                        + "; avg=" + (count > 0 ? total / count : 0)
                        + "; count=" + count;
            }
        }
    }

    /**
     * Runs one full scan per doWork call on a WorkManager background thread; the face detector is
     * created lazily and released when the run ends or the work is stopped.
     */
    public static class FaceFinderWorker extends Worker {
        public static final String TAG = UtilsCommon.getTag(FaceFinderWorker.class.getSimpleName());
        /**
         * Fixed engine used for every detection and recorded in LogInfo.
         */
        public final Engine engine = Engine.GOOGLE_ANDROID;

        /**
         * Uptime of the last battery read and the cached answer from it; a value of 0 forces the
         * first call to read the battery.
         */
        public long lastBatteryCheck;
        public boolean lowBattery;

        /**
         * Created on the first image that reaches detection rather than in the constructor, so a
         * run that reuses every stored result never builds a detector.
         */
        public FaceFinder faceFinder;
        public boolean finderReady;

        public FaceFinderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public void onStopped() {
            // Frees the detector when WorkManager stops the work, since doWork may still be
            // between images.
            releaseFinder();
        }

        @NonNull
        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
        @Override
        public Result doWork() {
            Context c = getApplicationContext();
            Data input = getInputData();
            // A value of -1, the default when no limit was supplied, becomes six times the span
            // count from PhotoChooserImageFragment.computeSpanCount; a span of 4 gives a limit of
            // 24 images with faces.
            int limitedFaceCount = input.getInt("limit_faced_count", -1);
            if (limitedFaceCount == -1) {
                limitedFaceCount = PhotoChooserImageFragment.computeSpanCount(c, -1) * 6;
            }
            // Without storage permission the run ends as success, so WorkManager does not retry
            // it.
            if (!PermissionHelper.hasStoragePermission(c)) {
                return Result.success();
            }
            // A stop before any work counts as failure, unlike stops inside the loop, which return
            // success.
            if (isStopped()) {
                return Result.failure();
            }
            try {
                LogInfo info = new LogInfo(engine);

                FacesSource facesSource = FacesSource.getInstance(getApplicationContext());
                SharedPreferences prefs = c.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                // Version 8 marks the result format this worker writes; any other stored value,
                // including none at all, clears the face table first.
                if (prefs.getInt("version", -1) != 8) {
                    // stored results come from another version: drop them all
                    SQLiteDatabase db = facesSource.database.getWritableDatabase();
                    db.delete("face", null, null);
                    // Observers of faceUri are told the table was emptied.
                    facesSource.context.getContentResolver()
                            .notifyChange(FacesSource.faceUri, null);
                    // commit writes synchronously, so the new version is stored before scanning
                    // begins.
                    prefs.edit().putInt("version", 8).commit();
                }

                Cursor cursor = null;
                boolean continuationNeeded = true;
                try {
                    uptimeMillis();
                    // first maps each MediaStore image id to its stored result; the loop removes
                    // every id it visits, so whatever remains afterwards belongs to images the
                    // query no longer returned.
                    Pair<SparseArray<FacesSource.FaceImage>, Long> allFacesData = facesSource.getAllFaces();
                    uptimeMillis();

                    SparseArray<FacesSource.FaceImage> allFaces = allFacesData.first;
                    // Images whose sort date is later than this value, when it is positive, count
                    // as modified below, which exempts them from the face limit.
                    long repairedLastModifiedInMs = allFacesData.second;

                    String[] projection = new String[]{MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED};

                    // GIF images are left out of the scan.
                    String selection = MediaStore.Images.Media.MIME_TYPE + " != 'image/gif'";
                    // Newest first: DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so
                    // the latter is multiplied by 1000 to sort both on one scale; the one-million
                    // row limit bounds the query.
                    cursor = Utils.queryWithLimit(c.getContentResolver(),
                            UtilsCommon.getImagesUri(), projection, selection, null,
                            "COALESCE(" + MediaStore.Images.Media.DATE_TAKEN + ","
                                    + MediaStore.Images.Media.DATE_MODIFIED + "*1000) DESC", 1_000_000);

                    // No rows means nothing to scan, reported as end_reached true.
                    if (cursor == null || !cursor.moveToFirst()) {
                        Data output = new Data.Builder()
                                .putBoolean("end_reached", true)
                                .build();
                        return Result.success(output);
                    }

                    RequestManager requestManager = Glide.with(c);
                    // Counts images with faces seen so far, both reused and newly detected, and
                    // drives the limit check.
                    int withFaceCount = 0;
                    int percentage = -1;
                    long lastUptime = 0;

                    do {
                        long onePickStart = uptimeMillis();

                        // Stopping mid-scan returns success; results already inserted stay stored
                        // and the next run reuses them.
                        if (isStopped()) {
                            return Result.success();
                        }

                        int id = cursor.getInt(0);
                        long dateModifiedInMs = cursor.getLong(2);
                        Long dateTakenInMs = cursor.isNull(1) ? null : cursor.getLong(1);
                        // Same key as the query's sort order: a missing DATE_TAKEN falls back to
                        // DATE_MODIFIED seconds times 1000, so 1600000000 s becomes 1600000000000
                        // ms.
                        long sortDateInMs = dateTakenInMs == null ? dateModifiedInMs * 1000 : dateTakenInMs;
                        Uri uri = ContentUris.withAppendedId(
                                UtilsCommon.getImagesUri(), id);

                        FacesSource.FaceImage faceImage = allFaces.get(id);

                        // The comparison only applies when the stored value is positive; 0 or less
                        // disables this test.
                        boolean modifiedFile = (repairedLastModifiedInMs > 0)
                                && (sortDateInMs > repairedLastModifiedInMs);

                        // A stored row whose date_modified still matches is reused without
                        // decoding; a mismatch marks the image as modified and falls through to
                        // detection. A continue inside this do-while still runs moveToNext.
                        if (faceImage != null) {
                            allFaces.delete(id);
                            if (dateModifiedInMs == faceImage.dateModified) {
                                withFaceCount += faceImage.detected ? 1 : 0;
                                ++info.skippedCount;
                                continue;
                            }
                            modifiedFile = true;
                        }

                        // Detection is skipped only for an unmodified image, once the limit of
                        // images with faces is reached, and while hasEnoughBattery is false; on a
                        // charger with at least 20% battery, scanning continues past the limit.
                        boolean limitReached = !modifiedFile
                                && (withFaceCount >= limitedFaceCount)
                                && !hasEnoughBattery(getApplicationContext());

                        if (limitReached) {
                            // skip detection, but keep walking the cursor to find removed images
                            continuationNeeded = false;
                            continue;
                        }

                        // 384 is the box handed to DetectorFit; an even-width input up to twice
                        // this size in each dimension passes through unscaled.
                        int finalWidth = 384;
                        int finalHeight = finalWidth;

                        // Both caches are bypassed and RGB_565 is requested, so each image is
                        // decoded fresh at two bytes per pixel.
                        RequestBuilder<Bitmap> builder = GlideUtils.loadBitmap(requestManager, uri)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .transform(new DetectorFit());

                        try {
                            long t = uptimeMillis();

                            FutureTarget<Bitmap> target = builder.submit(finalWidth, finalHeight);
                            // Blocks this worker thread until Glide has decoded and transformed
                            // the image.
                            Bitmap bitmap = target.get();
                            info.decodeTime.add("TestDecode", uptimeMillis() - t, false);

                            t = uptimeMillis();
                            // Lazy creation guarded by the class lock, the same lock releaseFinder
                            // takes.
                            if (!finderReady) {
                                synchronized (FaceFinderWorker.class) {
                                    faceFinder = new FaceFinder(getApplicationContext());
                                    finderReady = true;
                                }
                            }

                            int faceCount = faceFinder
                                    .findFaces(bitmap, engine);
                            info.detectTime.add("TestDetector", uptimeMillis() - t, false);
                            // Hands the bitmap back to Glide once detection no longer needs it.
                            requestManager.clear(target);
                            boolean hasFace = faceCount != 0;

                            long now = uptimeMillis();
                            info.totalTime.add("TestDecode", now - onePickStart, false);
                            info.detectedCount += hasFace ? 1 : 0;

                            if (t - lastUptime > 5000) {
                                lastUptime = t;
                            }
                            // The raw DATE_MODIFIED column value is stored, so the next run's
                            // equality check against faceImage.dateModified can reuse this row.
                            facesSource.insertFace(id, hasFace, faceCount, dateTakenInMs, dateModifiedInMs);

                            withFaceCount += hasFace ? 1 : 0;
                        } catch (Throwable error) {
                            if (isStopped()) {
                                return Result.success();
                            }

                            facesSource.insertFace(id, false, 0, dateTakenInMs, dateModifiedInMs);
                            Log.e(TAG, "id " + id, error);
                        }

                        int currentPercentage = 100 * cursor.getPosition() / cursor.getCount();
                        if (percentage != currentPercentage) {
                            percentage = currentPercentage;
                        }
                    } while (cursor.moveToNext());

                    Log.w(TAG, "Report: " + info);

                    // Rows left in allFaces belong to images the query no longer returned and are
                    // deleted.
                    if (allFaces.size() > 0) {
                        facesSource.deleteFaces(allFaces);
                    }
                } catch (Throwable error) {
                    Log.e(TAG, "Wrong cursor data", error);
                    return (getRunAttemptCount() < 3)
                            ? Result.retry()
                            : Result.failure();
                } finally {
                    UtilsCommon.closeSilently(cursor);
                }

                // end_reached carries continuationNeeded: true when every image was detected or
                // reused, false when the limit left some undetected.
                Data output = new Data.Builder()
                        .putBoolean("end_reached", continuationNeeded)
                        .build();
                return Result.success(output);
            } catch (Throwable error) {
                error.printStackTrace();
            } finally {
                // Runs on every exit from the try, including early returns, so the detector is
                // freed whichever way the run ends.
                releaseFinder();
            }

            // Reached only when the outer try threw; the same retry rule as the inner handler
            // applies.
            return (getRunAttemptCount() < 3)
                    ? Result.retry()
                    : Result.failure();
        }

        // true while the device is charging (or full) with at least 20% battery; rechecked every 30 s
        public final boolean hasEnoughBattery(Context context) {
            if ((lastBatteryCheck == 0) || ((uptimeMillis() - lastBatteryCheck) > 30_000)) {
                boolean charged = true;
                try {
                    Intent intent = context.registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    // registerReceiver with a null receiver returns the sticky
                    // ACTION_BATTERY_CHANGED intent without registering anything; a null intent
                    // means no reading and counts as not enough battery.
                    if (intent != null) {
                        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                || status == BatteryManager.BATTERY_STATUS_FULL;
                        // Level divided by scale gives a fraction: level 15 of scale 100 is 0.15,
                        // below 0.2, so the answer is false even while charging.
                        if (!charging
                                || !((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) >= 0.2)) {
                            charged = false;
                        }
                    } else {
                        charged = false;
                    }
                } catch (Throwable error) {
                    error.printStackTrace();
                    charged = false;
                }
                // lowBattery caches the charged answer, which is returned until the next recheck.
                lowBattery = charged;
                lastBatteryCheck = uptimeMillis();
            }
            return lowBattery;
        }

        /**
         * Returns at once when no detector exists, so repeated calls from onStopped and doWork's
         * finally do nothing extra; the class lock matches the one used for creation.
         */
        public final void releaseFinder() {
            synchronized (FaceFinderWorker.class) {
                if (faceFinder == null) {
                    return;
                }
                try {
                    faceFinder.release();
                    faceFinder = null;
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the crop and rotation in cnr before DetectorFit, fits the result into 512 by 512,
     * and blocks the calling thread until decoding finishes. A new FaceFinder is built for each
     * call and released in the finally block.
     */
    public static boolean hasFaceInUri(@NonNull Context context, @Nullable Uri uri, @Nullable CropNRotateBase cnr) throws InterruptedException, ExecutionException {
        RequestBuilder<Bitmap> builder = GlideUtils.loadBitmap(Glide.with(context), uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(new Crop(cnr, false), new DetectorFit());
        Bitmap bitmap = builder.submit(512, 512).get();
        FaceFinder faceFinder = new FaceFinder(context);
        try {
            int faceCount = faceFinder
                    .findFaces(bitmap, Engine.GOOGLE_ANDROID);
            boolean hasFace = faceCount != 0;
            return hasFace;
        } finally {
            faceFinder.release();
        }
    }

    /**
     * Scales origin into a new RGB_565 bitmap fitting 512 by 512 with aspect ratio kept and an
     * even width, then detects on that copy while origin stays untouched. Example: 2048 by 1536
     * gives scale 0.25 and a 512 by 384 bitmap; a smaller image is scaled up, since nothing caps
     * the scale at 1.
     */
    public static boolean hasFaceInBitmap(@NonNull Context context, @NonNull Bitmap origin) {
        final float ANDROID_FACE_MAX_WIDTH = 512f;
        final float ANDROID_FACE_MAX_HEIGHT = 512f;

        float scale = Math.min(
                ANDROID_FACE_MAX_WIDTH / origin.getWidth(),
                ANDROID_FACE_MAX_HEIGHT / origin.getHeight());
        int finalWidth = (int) (scale * origin.getWidth());
        finalWidth += finalWidth % 2; // round the width up to an even value
        int finalHeight = (int) (scale * origin.getHeight());
        Bitmap scaled = Bitmap.createBitmap(
                finalWidth, finalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaled);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // The filter and dither flags smooth the resampling into the 16-bit format.
        canvas.drawBitmap(origin, matrix, paint);
        FaceFinder faceFinder = new FaceFinder(context);
        try {
            int faceCount = faceFinder
                    .findFaces(scaled, Engine.GOOGLE_ANDROID);
            boolean hasFace = faceCount != 0;
            return hasFace;
        } finally {
            // The copy is recycled and the detector released even when detection throws.
            if (scaled != origin) {
                scaled.recycle();
            }
            faceFinder.release();
        }
    }

    // Fit-center downscale into an RGB_565 bitmap whose width is always even
    public static class DetectorFit extends FitCenter {
        /**
         * Bytes fed into Glide's cache key; together with equals and hashCode they make every
         * DetectorFit instance the same transformation to Glide.
         */
        public static final byte[] ID = "DetectorFit.com.velvador.photostudio.services".getBytes(Key.CHARSET);

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID);
        }

        @Override
        public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // An odd width always leads to a redrawn copy below, since both early returns require
            // an even width.
            boolean evenWidth = toTransform.getWidth() % 2 == 0;

            // An even-width input no more than twice the box in each dimension is returned as is:
            // 700 by 700 against a 384 box passes, since 350 fits.
            if (evenWidth
                    && (toTransform.getWidth() / 2 <= outWidth)
                    && (toTransform.getHeight() / 2 <= outHeight)) {
                if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                    Log.v("FitCenterDownscale", "requested target size matches input, returning input");
                }
                return toTransform;
            }

            // Uniform scale fitting both sides into the box; it can exceed 1 for an odd-width
            // input smaller than the box, which is then scaled up.
            final float minPct = Math.min(
                    (float) outWidth / toTransform.getWidth(),
                    (float) outHeight / toTransform.getHeight()
            );

            int targetWidth = (int) (minPct * toTransform.getWidth());
            // An odd width is rounded up by one: 2000 by 2500 in a 512 box gives scale 0.2048,
            // width 409, and a final width of 410.
            int finalWidth = targetWidth + (targetWidth % 2);
            int finalHeight = (int) (minPct * toTransform.getHeight());

            if (evenWidth
                    && ((toTransform.getWidth() == finalWidth)
                    && (toTransform.getHeight() == finalHeight))) {
                if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                    Log.v("FitCenterDownscale", "adjusted target size matches input, returning input");
                }
                return toTransform;
            }

            Bitmap.Config config = Bitmap.Config.RGB_565;
            // A pooled bitmap of the exact size and config is reused when available; otherwise a
            // new one is allocated.
            Bitmap toReuse = pool.get(finalWidth, finalHeight, config);
            if (toReuse == null) {
                toReuse = Bitmap.createBitmap(finalWidth, finalHeight, config);
            }
            toReuse.setHasAlpha(toTransform.hasAlpha());

            if (Log.isLoggable("FitCenterDownscale", Log.VERBOSE)) {
                Log.v("FitCenterDownscale", "request: " + outWidth + "x" + outHeight);
                Log.v("FitCenterDownscale", "toFit:   " + toTransform.getWidth() + "x" + toTransform.getHeight());
                Log.v("FitCenterDownscale", "toReuse: " + toReuse.getWidth() + "x" + toReuse.getHeight());
                Log.v("FitCenterDownscale", "minPct:   " + minPct);
            }

            Canvas canvas = new Canvas(toReuse);
            Matrix matrix = new Matrix();
            matrix.setScale(minPct, minPct);
            canvas.drawBitmap(toTransform, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            return toReuse;
        }

        @Override
        public boolean equals(Object o) {
            // All instances compare equal, matching the fixed ID and the constant hashCode.
            return o instanceof DetectorFit;
        }

        @Override
        public int hashCode() {
            return -1328102979;
        }
    }
}
