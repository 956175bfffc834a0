/*
 * Lets Glide load a bitmap held by a NamedBitmap model. The factory builds a loader, and the
 * loader pairs the model, which serves as its own cache key, with a fetcher. The fetcher hands the
 * model's bitmap to Glide's callback synchronously. Equality, hash code, string form and
 * disk-cache digest all come from the same getUrl value, so two models with equal strings count as
 * one cache entry.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.security.MessageDigest;

public class NamedBitmap implements Key {
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedBitmap) {
            NamedBitmap other = (NamedBitmap) obj;
            // Two keys are equal exactly when their getUrl strings are equal; the other object
            // must be a NamedBitmap or a subclass of it.
            return other.getUrl().equals(getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // No-argument getBytes uses the platform default charset, so the digest bytes depend on
        // that charset.
        messageDigest.update(getUrl().getBytes());
    }

    @Override
    public String toString() {
        return getUrl();
    }

    // This key keeps no URL.
    private String getUrl() {
        return null;
    }

    // This key keeps no bitmap.
    private Bitmap getBitmap() {
        return null;
    }

    public static class DrawableModelLoaderFactory implements ModelLoaderFactory<NamedBitmap, android.graphics.Bitmap> {

        @Override
        public ModelLoader<NamedBitmap, android.graphics.Bitmap> build(MultiModelLoaderFactory multiFactory) {
            // multiFactory is not used, because this loader delegates to no other loaders.
            return new DrawableModelLoader();
        }

        @Override
        public void teardown() {
        }
    }

    public static class DrawableModelLoader implements ModelLoader<NamedBitmap, Bitmap> {
        @Override
        public LoadData<Bitmap> buildLoadData(NamedBitmap nukeBitmap, int width, int height, Options options) {
            // The model itself is the source key, so its equals, hashCode and updateDiskCacheKey
            // decide cache hits.
            return new LoadData<Bitmap>(nukeBitmap, new BitmapDataFetcher(nukeBitmap));
        }

        @Override
        public boolean handles(NamedBitmap nukeBitmap) {
            return true;
        }
    }

    public static class BitmapDataFetcher implements DataFetcher<Bitmap> {

        public final NamedBitmap bitmap;

        public BitmapDataFetcher(NamedBitmap bitmap) {
            super();
            this.bitmap = bitmap;
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {

            // Delivers the bitmap at once on the calling thread. Nothing is opened here, which is
            // why cancel and cleanup have nothing to do.
            callback.onDataReady(bitmap.getBitmap());
        }

        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

    }
}
