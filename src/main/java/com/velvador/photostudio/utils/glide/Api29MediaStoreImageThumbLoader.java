package com.velvador.photostudio.utils.glide;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads the thumbnail that the system keeps for a MediaStore image (Android 10 and later), sized
 * to the request, instead of decoding the full photo. Only requests of thumbnail size (Glide's
 * MediaStoreUtil) take it; larger ones decode the photo.
 */
@TargetApi(29)
public class Api29MediaStoreImageThumbLoader implements ModelLoader<Uri, Bitmap> {

    public final Context context;

    public Api29MediaStoreImageThumbLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        if (width <= 0 || height <= 0 || !MediaStoreUtil.isThumbnailSize(width, height)) return null;
        return new LoadData<>(new ObjectKey(uri.toString() + "#thumb" + width + "x" + height),
                new ThumbFetcher(context.getContentResolver(), uri, new Size(width, height)));
    }

    static class ThumbFetcher implements DataFetcher<Bitmap> {
        private final ContentResolver resolver;
        private final Uri uri;
        private final Size size;
        private final CancellationSignal signal = new CancellationSignal();

        ThumbFetcher(ContentResolver resolver, Uri uri, Size size) {
            this.resolver = resolver;
            this.uri = uri;
            this.size = size;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            try {
                callback.onDataReady(resolver.loadThumbnail(uri, size, signal));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            signal.cancel();
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<Uri, Bitmap> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new Api29MediaStoreImageThumbLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
