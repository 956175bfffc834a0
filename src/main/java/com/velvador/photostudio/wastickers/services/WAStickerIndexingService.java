/*
 * Renders sticker and tray images into the integration cache folder for the content provider. As a
 * JobIntentService, it also bumps a stored version counter and asks the provider to refresh.
 * getStickerFile reuses a cached file of at least 100 bytes or renders the image through Glide at
 * a fixed size, then compresses it to PNG for trays or to WEBP at falling quality for stickers.
 * The cleanup worker uses deleteCachedFiles to empty the same folder.
 */
package com.velvador.photostudio.wastickers.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.FutureTarget;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.provider.WAWhatsAppStickerContentProvider;
import com.velvador.stickers.utils.BitmapUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

public class WAStickerIndexingService extends JobIntentService {

  public static final String logTag = UtilsCommon.getLogTag(WAStickerIndexingService.class.getSimpleName());
  @Override
  public void onHandleWork(Intent intent) {
    try {
      // The first run reads the default 1 and stores 2; each later run stores one more than the
      // saved value. commit writes synchronously, so the new value is saved before the provider
      // reloads.
      int imgDataVersion = 1;
      final SharedPreferences preferences = getSharedPreferences("wa_sticker_version", MODE_PRIVATE);
      imgDataVersion = preferences.getInt("int_version", imgDataVersion);
      preferences.edit().putInt("int_version", ++imgDataVersion).commit();

      // The provider acts on the "refresh" method name alone, reloading its packs and rebuilding
      // its URI matcher.
      getContentResolver().call(WAWhatsAppStickerContentProvider.refreshUri, "refresh", null, null);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public static void deleteCachedFiles(final Context context) throws IOException {
    final File integrationDir = getIntegrationDir(context);
    // Only direct children are removed; a non-empty subfolder fails to delete and is just logged.
    File[] files = integrationDir.listFiles();
    if (UtilsCommon.isEmptyArray(files)) {
      return;
    }
    for (File f : files) {
      boolean deleted = f.delete();
      if (!deleted) {
        Log.e(logTag, "Whatsapp cached file was not deleted: " + f.getAbsolutePath());
      }
    }
  }

  public static File getIntegrationDir(final Context context) throws IOException {
    final File cacheDir = UtilsCommon.getCacheDir(context);
    final File integrationDir = new File(cacheDir, "integration");
    if (!integrationDir.isDirectory()) {
      integrationDir.mkdirs();
    }
    return integrationDir;
  }

  public static File getStickerFile(final Context context, final WAImage image, boolean isTray) throws IOException {
    final File integrationDir = getIntegrationDir(context);
    // The name is the URL-encoded remote value plus an extension, so a remote value a/b becomes
    // a%2Fb.webp, or a%2Fb.png for a tray.
    File toFile = new File(integrationDir, URLEncoder.encode(image.remote, "utf-8") + (isTray ? ".png" : ".webp"));
    // A file under 100 bytes is treated as an unusable earlier write and rendered again.
    if (!toFile.exists() || toFile.length() < 100) {
      RequestManager glideRequestManager = Glide.with(context);
      // Glide's disk and memory caches are bypassed so the bitmap is always decoded fresh, then
      // center-cropped and given 24 dp rounded corners.
      RequestBuilder<Bitmap> request = glideRequestManager
          .asBitmap()
          .load(image.getDisplayUri())
          .diskCacheStrategy(DiskCacheStrategy.NONE)
          .skipMemoryCache(true)
          .transform(new CenterCrop(), new RoundedCorners(UtilsCommon.dpToPx(24)));

      // Trays render at 96 by 96 pixels and stickers at 512 by 512.
      FutureTarget<Bitmap> target = request.submit(isTray ? 96 : 512, isTray ? 96 : 512);
      try {
        // Blocks the calling thread until Glide delivers the bitmap.
        Bitmap result = target.get();
        if (isTray) {
          compressToFile(result, toFile, Bitmap.CompressFormat.PNG, 100);
        } else {
          // lower the quality until the file fits the size limit
          int quality = 80;
          long size;
          do {
            // Quality steps through 80, 50 and 20 at most: a first pass of 120 KB retries at 50, a
            // pass of 98 KB stops the loop, and after 20 the loop ends whatever the size.
            size = compressToFile(result, toFile, Bitmap.CompressFormat.WEBP, quality);
            quality -= 30;
          } while (quality > 5 && size > 99L);
        }
      }
      catch (Throwable e) {
        AnalyticsUtils.reportException(e, context);
        e.printStackTrace();
        // Wrapped as an unchecked exception, so openStickerFile's IOException handler does not
        // catch it.
        throw new IllegalStateException(e);
      } finally {
        // Releases the Glide target and its bitmap whether or not rendering succeeded.
        glideRequestManager.clear(target);
      }
    }
    return toFile;
  }

  public static long compressToFile(Bitmap bitmap, File toFile, Bitmap.CompressFormat compressFormat, int quality) throws IOException {
    // Each call truncates and rewrites the file, so a retry replaces the previous attempt.
    FileOutputStream fileOutputStream = new FileOutputStream(toFile);
    try {
      BitmapUtils.compress(bitmap, fileOutputStream, compressFormat, quality);
    } finally {
      UtilsCommon.closeSilently(fileOutputStream);
    }
    // Whole kilobytes by integer division, e.g. 101,000 bytes gives 98, which the caller's size
    // check treats as within its limit.
    long kb = toFile.length() / 1024;
    String message = "compressed " + kb + "kb q=" + quality + " " + toFile;
    return kb;
  }
}
