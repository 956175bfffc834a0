/*
 * Runs as a WorkManager job. Unless told to check only, it empties the integration folder and
 * deletes cached files no pending image still uses, then validates the saved SNDStickersModel.
 * Sticker entries whose image is neither remote-only nor backed by a local file over 100 bytes are
 * dropped, and a model whose primary image is gone is reset entirely. The model is saved only when
 * one of these changes happens. Each phase catches and reports its own errors, and the job always
 * returns success.
 */
package com.velvador.photostudio.wastickers.services;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.CachedFileFilter;

public class SNDCacheCheckerCleanerService extends Worker {

  public static final String logTag = UtilsCommon.getLogTag(SNDCacheCheckerCleanerService.class.getSimpleName());

  public SNDCacheCheckerCleanerService(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Jobs share one unique name with APPEND, so they run one after another in submission order;
   * dataDirOnly is stored as check_only, so true skips the cleanup phase.
   */
  public static void schedule(Context context, boolean dataDirOnly) {
    OneTimeWorkRequest.Builder workerBuilder = new OneTimeWorkRequest.Builder(SNDCacheCheckerCleanerService.class);
    Data.Builder dataBuilder = new Data.Builder();
    dataBuilder.putBoolean("check_only", dataDirOnly);
    workerBuilder = workerBuilder.setInputData(dataBuilder.build());
    workerBuilder = workerBuilder.addTag(logTag);
    OneTimeWorkRequest workRequest = workerBuilder.build();
    WorkManager.getInstance(context).enqueueUniqueWork(logTag, ExistingWorkPolicy.APPEND, workRequest);
  }

  @Override
  public Result doWork() {
    // A request without this key defaults to check only.
    boolean checkOnly = getInputData().getBoolean("check_only", true);

    if (!checkOnly) {
      // do cleanup and check
      Context context = getApplicationContext();
      try {
        File cacheDir = UtilsCommon.getCacheDir(context);
        if (cacheDir.isDirectory()) {
          // cleanup integration dir
          WAStickerIndexingService.deleteCachedFiles(context);

          // remove cached files that no pending image refers to
          SNDStickersModel model = SNDStickersModel.load(context);
          Set<String> usefulFiles = new HashSet<>();
          for (WAImage sticker : model.pendingImages) {
            if (sticker == null || TextUtils.isEmpty(sticker.cache)) {
              continue;
            }
            // Only the file name is kept, e.g. a cache URI ending in /cache/abc.jpg contributes
            // abc.jpg to the set handed to CachedFileFilter.
            usefulFiles.add(Uri.parse(sticker.cache).getLastPathSegment());
          }
          File[] filesToDelete = cacheDir.listFiles(new CachedFileFilter(usefulFiles));
          if (!UtilsCommon.isEmptyArray(filesToDelete)) {
            for (File f : filesToDelete) {
              boolean deleted = f.delete();
              if (!deleted) {
                Log.e(logTag, "SNDStickers cached file was not deleted: " + f.getAbsolutePath());
              }
            }
          }
        }
      }
      catch (Throwable e) {
        // A cleanup failure is reported but does not stop the model check below.
        AnalyticsUtils.reportException(e, context);
        e.printStackTrace();
      }
    }

    // check model
    Context context = getApplicationContext();
    try {
      SNDStickersModel model = SNDStickersModel.load(context);

      // collect stickers whose images are missing
      Map<Integer, WAImage> stickers = UtilsCommon.isEmptyMap(model.imagesByComboId)?new HashMap<>():new HashMap<>(model.imagesByComboId);
      Iterator<Map.Entry<Integer, WAImage>> iterator = stickers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Integer, WAImage> entry = iterator.next();
        WAImage image = entry.getValue();
        // Valid means non-null and either remote-only, or a non-empty source plus a local file
        // over 100 bytes, looked for first at the cache URI and then at the source URI itself.
        boolean isValid = image != null && (image.isRemoteOnly() || !TextUtils.isEmpty(image.source) && (!TextUtils.isEmpty(image.cache) && isCachedFileValid(Utils.parseUriOrNull(image.cache)) || !UtilsCommon.isEmptyUri(Utils.parseUriOrNull(image.source)) && isCachedFileValid(Utils.parseUriOrNull(image.source))));
        if (isValid) {
          iterator.remove();
          continue;
        }
        String message = "SNDSticker sticker image not exists: " + image + "; for " + entry.getKey();
      }

      // check primary image
      WAImage primaryImage = model.primaryImage;
      // The primary image is not checked on disk: being remote-only or having any non-empty source
      // is enough.
      boolean primaryExists = primaryImage != null && (primaryImage.isRemoteOnly() || !TextUtils.isEmpty(primaryImage.source));
      boolean needReset = !primaryExists;

      // clear model if needed
      if (!UtilsCommon.isEmptyMap(stickers) || needReset) {
        // A reset clears the stickers and combo images as well, so none outlive their primary
        // image.
        if (needReset) {
          model.primaryImage = null;
          model.secondaryImage = null;
          model.locale = null;
          model.imagesByComboId.clear();
          model.stickers.clear();
          String message = "SNDSticker image not exists: " + primaryImage;
        } else {
          // drop stickers with missing images
          for (Integer key : stickers.keySet()) {
            if (UtilsCommon.isEmptyMap(model.imagesByComboId)) {
              continue;
            }
            model.imagesByComboId.remove(key);
          }
        }

        SNDStickersModel.save(context, model, false);
      }
    }
    catch (Throwable e) {
      AnalyticsUtils.reportException(e, context);
      e.printStackTrace();
    }

    // Success is returned even after errors, so WorkManager does not retry the job.
    return Result.success();
  }

  public final boolean isCachedFileValid(Uri cached) {
    boolean valid = false;
    try {
      File file = new File(cached.getPath());
      // 100 bytes is the same lower bound WAStickerIndexingService applies before reusing a
      // rendered file; a null URI or path is caught here and counts as invalid.
      valid = file.isFile() && file.exists() && file.length() > 100L;
    }
    catch (Throwable ignored) {}
    return valid;
  }
}
