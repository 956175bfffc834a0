package com.velvador.photostudio.workers;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvador.photostudio.events.DumpUserPhotosChangedEvent;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands over the user's photos after the user agreed to it: the newest count photos of the
 * gallery, each once, go up through the app's image upload. The uploaded addresses are kept here.
 * A count of -1 means the user took the agreement back: nothing more is sent and the record is
 * cleared.
 */
public class DumpUserPhotosWorker extends Worker {
    public static final String TAG = UtilsCommon.getTag(DumpUserPhotosWorker.class.getSimpleName());
    private static final String PREFS = "dump_user_photos";
    private static final String KEY_SENT = "sent";
    private static final String KEY_UPLOADED = "uploaded";

    public DumpUserPhotosWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final int count = getInputData().getInt("count", 0);
        if (count < 0) {
            prefs.edit().clear().apply();
            EventBus.getDefault().post(new DumpUserPhotosChangedEvent(0));
            return Result.success();
        }
        final Set<String> sent = new HashSet<>(prefs.getStringSet(KEY_SENT, new HashSet<String>()));
        final Set<String> uploaded = new HashSet<>(prefs.getStringSet(KEY_UPLOADED, new HashSet<String>()));
        AnalyticsEvent.logDumpStart(context, false, count, sent.size());
        if (!PermissionHelper.hasStoragePermission(context)) {
            AnalyticsEvent.logDumpFailed(context, false, null, "no storage permission");
            return Result.success();
        }
        final String[] projection = {MediaStore.Images.Media._ID};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext() && sent.size() < count && !isStopped()) {
                final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                if (sent.contains(uri.toString())) continue;
                final File file = new File(context.getCacheDir(), "dump_photo.jpg");
                try {
                    copy(context, uri, file);
                    Uri remote = CacheAndUpload.uploadFile(context, uri, Uri.fromFile(file), null, null).uri;
                    uploaded.add(remote.toString());
                    sent.add(uri.toString());
                } finally {
                    file.delete();
                }
            }
        } catch (HttpException e) {
            AnalyticsEvent.logDumpFailed(context, false, String.valueOf(e.code), e.description);
            return save(prefs, sent, uploaded, Result.success());
        } catch (Throwable t) {
            AnalyticsEvent.logDumpFailed(context, false, null, t.toString());
            return save(prefs, sent, uploaded, Result.success());
        }
        AnalyticsEvent.logDumpSuccess(context, false, sent.size());
        EventBus.getDefault().post(new DumpUserPhotosChangedEvent(sent.size()));
        return save(prefs, sent, uploaded, Result.success());
    }

    private static Result save(SharedPreferences prefs, Set<String> sent, Set<String> uploaded, Result result) {
        prefs.edit().putStringSet(KEY_SENT, sent).putStringSet(KEY_UPLOADED, uploaded).apply();
        return result;
    }

    private static void copy(Context context, Uri uri, File file) throws java.io.IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new java.io.IOException("Can't open " + uri);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }
}
