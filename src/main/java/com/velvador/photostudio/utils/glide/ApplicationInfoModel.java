package com.velvador.photostudio.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Lets Glide load an installed app's icon from its ApplicationInfo (share targets).
 */
public final class ApplicationInfoModel {

    private ApplicationInfoModel() {
    }

    public static class DrawableModelLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final PackageManager packageManager;

        public DrawableModelLoader(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public LoadData<Drawable> buildLoadData(@NonNull ApplicationInfo info, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(info.packageName + "#" + info.icon), new IconFetcher(packageManager, info));
        }

        @Override
        public boolean handles(@NonNull ApplicationInfo info) {
            return true;
        }
    }

    static class IconFetcher implements DataFetcher<Drawable> {
        private final PackageManager packageManager;
        private final ApplicationInfo info;

        IconFetcher(PackageManager packageManager, ApplicationInfo info) {
            this.packageManager = packageManager;
            this.info = info;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            try {
                callback.onDataReady(info.loadIcon(packageManager));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    public static class DrawableModelLoaderFactory implements ModelLoaderFactory<ApplicationInfo, Drawable> {
        private final Context context;

        public DrawableModelLoaderFactory(Context context) {
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new DrawableModelLoader(context.getPackageManager());
        }

        @Override
        public void teardown() {
        }
    }
}
