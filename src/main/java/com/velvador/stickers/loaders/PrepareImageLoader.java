package com.velvador.stickers.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.BitmapUtils;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Makes the pictures chosen for the editor ready to use: a sticker whose file is not on the
 * device yet is downloaded from the sticker cloud into its pack's folder, and each picture's size
 * is read. The arguments hold the uris under "load_uri".
 */
public class PrepareImageLoader extends KeptResultLoader<ArrayList<PrepareImageLoader.ReplacePicture>> {

    /** One prepared picture: its uri, its size, or the error that kept it from being ready. */
    public static class ReplacePicture {
        public final Uri uri;
        public final Size size;
        public final Throwable error;

        public ReplacePicture(Uri uri, Size size, Throwable error) {
            this.uri = uri;
            this.size = size;
            this.error = error;
        }
    }

    /** A sticker had to be downloaded while the device was offline. */
    public static class NoInternetException extends IOException {
        public NoInternetException() {
            super("No internet connection");
        }
    }

    private final Bundle args;

    public PrepareImageLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    @Override
    public ArrayList<ReplacePicture> loadInBackground() {
        final ArrayList<ReplacePicture> pictures = new ArrayList<>();
        final ArrayList<Parcelable> uris = args != null ? args.getParcelableArrayList("load_uri") : null;
        if (uris == null) return pictures;
        for (Parcelable p : uris) {
            if (!(p instanceof Uri)) continue;
            final Uri uri = (Uri) p;
            try {
                final Uri local = prepare(uri);
                Size size = null;
                if ("file".equals(local.getScheme()) && local.getPath() != null) {
                    size = BitmapUtils.getImageSize(local.getPath());
                } else if (!UriHelper.isStickerUri(local)) {
                    try {
                        size = BitmapUtils.getImageSize(context.getContentResolver(), local);
                    } catch (IOException ignored) {
                        // assets and resources have no size to read here
                    }
                }
                pictures.add(new ReplacePicture(uri, size, null));
            } catch (Throwable e) {
                pictures.add(new ReplacePicture(uri, null, e));
            }
        }
        return pictures;
    }

    /** The local uri of the picture, downloading a missing sticker file first. */
    private Uri prepare(Uri uri) throws IOException {
        final Uri resolved = UriHelper.resolveStickerUri(context, uri);
        if (!UriHelper.isStickerUri(uri) || !"file".equals(resolved.getScheme())) {
            return resolved;
        }
        final File file = new File(resolved.getPath());
        if (file.exists() && file.length() > 0) {
            return resolved;
        }
        if (!UtilsCommon.isNetworkAvailable(context)) {
            throw new NoInternetException();
        }
        download(UriHelper.getCloudUri(uri), file);
        return resolved;
    }

    static void download(Uri from, File to) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
            }
            final File tmp = new File(to.getPath() + ".tmp");
            final InputStream in = connection.getInputStream();
            try {
                UtilsCommon.copyToFile(in, tmp);
            } finally {
                UtilsCommon.closeSilently(in);
            }
            if (!tmp.renameTo(to)) {
                throw new IOException("Can't move " + tmp + " to " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
