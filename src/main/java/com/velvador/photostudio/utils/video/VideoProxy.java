package com.velvador.photostudio.utils.video;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.network.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps local copies of remote preview videos. getProxyUrl gives the local copy's url once it is
 * complete; until then it gives null and fetches the copy in the background, so the next showing
 * plays from the device.
 */
public final class VideoProxy {
    public static final String TAG = "VideoProxy";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Set<String> pending = new HashSet<>();

    private VideoProxy() {
    }

    @Nullable
    public static String getProxyUrl(Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        final Context appContext = context.getApplicationContext();
        final File file = cacheFile(appContext, url);
        if (file.exists()) return Uri.fromFile(file).toString();
        synchronized (pending) {
            if (!pending.add(url)) return null;
        }
        executor.execute(() -> {
            try {
                download(appContext, url, file);
            } catch (Throwable t) {
                Log.w(TAG, "caching " + url, t);
            } finally {
                synchronized (pending) {
                    pending.remove(url);
                }
            }
        });
        return null;
    }

    private static File cacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), "video_proxy");
        String name;
        try {
            name = Utils.md5Hash(url);
        } catch (Exception e) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir, name + ".mp4");
    }

    private static void download(Context context, String url, File file) throws Exception {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return;
        File tmp = new File(file.getPath() + ".tmp");
        Request request = new Request.Builder().url(url).build();
        try (Response response = OkHttpUtils.getDefaultClient(context).newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        }
        if (!tmp.renameTo(file)) tmp.delete();
    }
}
