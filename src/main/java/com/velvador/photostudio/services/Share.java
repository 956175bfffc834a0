/*
 * Helpers for saving and sharing results: a foreground notification that opens the share screen, a
 * cached copy of a bundled sticker asset, a downloader that copies a network or content URI to a
 * file, and processSticker, which prepares a result file. processSticker fetches the source
 * through downloadToFile or Glide. When stickers must be applied, it first writes a temporary file
 * in the cache dir and then passes that file to ResultProcessorService.processCollage, which
 * writes outputFile. Short local videos without stickers also take this collage path.
 */
package com.velvador.photostudio.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.activities.portrait.ShareActivityPortrait;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.utils.NotificationUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.Collage;
import com.velvador.stickers.models.ExifData;
import com.velvador.stickers.models.TargetSizeStrategy;
import com.velvador.stickers.service.ProgressCallback;
import com.velvador.stickers.service.ResultProcessorService;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Share {
    public static final String TAG = UtilsCommon.getLogTag(Share.class.getSimpleName());

    /**
     * Builds the ongoing progress notification shown while a share runs. Tapping it opens the
     * share activity that matches the portrait setting, with the from_foreground_notification
     * extra set.
     */
    public static Notification createForegroundNotification(Context context) {
        Class intentClass;
        if (Utils.shouldHoldPortrait(context)) {
            intentClass = ShareActivityPortrait.class;
        } else {
            intentClass = ShareActivity.class;
        }
        Intent intent = new Intent(context, intentClass);
        // CLEAR_TOP with SINGLE_TOP reuses an existing share activity instead of stacking a new
        // one. NEW_TASK is needed because the context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from_foreground_notification", true);

        final PendingIntent intentObj = PendingIntent.getActivity(context, 0, intent, Utils.getImmutablePendingFlag());

        final String notificationText = context.getString(R.string.share_notification_title);

        NotificationCompat.Builder b = NotificationUtils.createChannelBuilder(context, "saving_and_sharing", R.string.share_notification_channel);
        b.setContentIntent(intentObj);
        b.setTicker(notificationText);
        b.setContentTitle(notificationText);
        b.setSmallIcon(R.drawable.ic_notification_processing);
        b.setWhen(System.currentTimeMillis());
        // Shows an indeterminate bar: the max of 100 and the current value of 0 are ignored while
        // the third argument is true.
        b.setProgress(100, 0, true);
        b.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setAutoCancel(true);
        b.setOngoing(true);

        Notification notification = b.build();

        return notification;
    }


    /**
     * Returns the snapchat_sticker folder under the app cache dir, creating it on first use.
     * Throws IOException when the folder is missing and mkdirs fails.
     */
    public static File getStickerFolder(Context context) throws IOException {
        File stickerStore = new File(UtilsCommon.getCacheDir(context), "snapchat_sticker");
        if (!stickerStore.isDirectory()) {
            if (!stickerStore.mkdirs()) {
                throw new IOException("Can't create folder");
            }
        }
        return stickerStore;
    }

    /**
     * Copies the bundled swipe-up PNG asset into the sticker folder only when no file exists there
     * yet, so later calls reuse that file. Any failure, including failure to create the folder, is
     * reported to analytics and returns null, so callers must handle a null file.
     */
    public static File getSwipeUpStickerFile(Context context) {
        InputStream in = null;
        try {
            File stickerFile = new File(getStickerFolder(context), "snapchat_sticker_swipe_up.png");

            if (!stickerFile.isFile()) {
                in = context.getAssets().open("snapchat_sticker_swipe_up.png");
                UtilsCommon.copyToFile(in, stickerFile);
            }
            return stickerFile;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, context);
            return null;
        } finally {
            UtilsCommon.closeSilently(in);
        }
    }

    /**
     * Copies a URI into a file. URIs accepted by UtilsCommon.isNetworkUri are fetched with OkHttp,
     * and all others are opened through the ContentResolver. A reply outside 200–299 throws
     * HttpException with its code and message before anything is written.
     */
    public static void downloadToFile(Context context, Uri uri, File file) throws IOException {
        InputStream in = null;
        BufferedInputStream bin = null;

        OkHttpClient http = null;
        Response response = null;
        ResponseBody responseBody = null;

        try {
            if (UtilsCommon.isNetworkUri(uri)) {
                http = OkHttpUtils.getDispatcherClient(context);
                Request request = new Request.Builder()
                        .url(uri.toString())
                        .build();
                response = http.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new HttpException(response.code(), response.message());
                }
                responseBody = response.body();
                in = responseBody.byteStream();
            } else {
                ContentResolver cr = context.getContentResolver();
                in = cr.openInputStream(uri);
            }
            bin = new BufferedInputStream(in);
            UtilsCommon.copyToFile(bin, file);
        } finally {
            UtilsCommon.closeSilently(in);
            UtilsCommon.closeSilently(bin);
            UtilsCommon.closeSilently(responseBody);
            UtilsCommon.closeSilently(response);
        }
    }

    /**
     * Writes the result at imageUri to outputFile. Without sticker processing, the source goes
     * straight to outputFile. With it, the source goes to a temp file that becomes the image_uri
     * entry of stickerBundle for the collage render, and that temp file is deleted afterwards.
     * forShare only picks the temp file name, so a share and a download use separate temp files.
     */
    public static void processSticker(Context context,
                                      boolean stickerProcessingNeeded,
                                      Uri imageUri,
                                      Bundle stickerBundle,
                                      File outputFile,
                                      boolean forShare)
            throws IOException, ExecutionException, InterruptedException {

        String ext = AppHelpers.getExtension(imageUri);

        // URIs without a readable extension are handled as JPEG images.
        if (TextUtils.isEmpty(ext)) {
            ext = "jpg";
        }

        boolean isVideoResult = AppHelpers.isVideoExtension(ext);

        // Only local videos without stickers are probed. A network video, or one that already
        // needs processing, skips the duration check.
        if (isVideoResult && !stickerProcessingNeeded && !UtilsCommon.isNetworkUri(imageUri)) {

            Log.i(TAG, "Video has no stickers, check 3sec. duration");
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, imageUri);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long timeInMillisec = Long.parseLong(time);
                Log.i(TAG, "Video duration ms: " + timeInMillisec);

                // For example, a 2500 ms clip sets stickerProcessingNeeded and goes through the
                // collage path, while a 3000 ms clip does not.
                if (timeInMillisec < 3000) {
                    stickerProcessingNeeded = true;
                    Log.i(TAG, "Video too short, looping");
                }

            } catch (Throwable e) {
                // A missing or unparsable duration is only logged, and stickerProcessingNeeded
                // stays as it was.
                e.printStackTrace();
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // For a share of an mp4 that needs stickers this is <cacheDir>/share_src_temp.mp4.
        // Otherwise the source is written directly to outputFile.
        File infileFset = stickerProcessingNeeded ?
                new File(UtilsCommon.getCacheDir(context) + File.separator + (forShare ? ("share_src_temp." + ext) : ("download_src_temp." + ext))) :
                outputFile;

        // Videos, and extensions accepted by AppHelpers.isGifExtension, are copied byte for byte. Everything else is
        // decoded through Glide and written out as JPEG.
        if (AppHelpers.isGifExtension(ext) || isVideoResult) {
            downloadToFile(context, imageUri, infileFset);
        } else {
            GlideUtils.saveToFileTransformed(context, imageUri, infileFset, DiskCacheStrategy.NONE, null, Bitmap.CompressFormat.JPEG);
        }

        if (stickerProcessingNeeded) {
            // Points the collage input at the temp copy rather than at the original URI.
            stickerBundle.putParcelable("image_uri", Uri.fromFile(infileFset));
            ResultProcessorService.processCollage(
                    context, stickerBundle, outputFile.toString(), TargetSizeStrategy.USE_BACKGROUND_SIZE,
                    new ProgressCallback() {
                        @Override
                        public void onProgress(Collage collage, int progress) {

                        }

                        @Override
                        public void onResult(Collage collage, String collageResultPath, ExifData exifData) {
                        }

                        @Override
                        public void onError(Collage collage, Throwable error) {
                            Log.e(TAG, "Processing result: Error", error);
                            throw new RuntimeException(context.getString(R.string.error_no_image), error);
                        }
                    });

            // Runs once processCollage has returned; the result of delete is not checked.
            infileFset.delete();
        }

    }
}
