/*
 * Uses the provider lifecycle as a startup hook: Android creates content providers while the app
 * process starts. onCreate therefore warms shared preferences and starts an async settings load
 * early in every process except the analytics one. Every data operation throws, so the provider
 * serves no data.
 */
package com.velvador.photostudio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.PrefsPreloader;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class PreloadProvider extends ContentProvider {
    public static final String logTag = UtilsCommon.makeLogTag(PreloadProvider.class.getSimpleName());

    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        String currentProcessName = Utils.getCurrentProcessName(context);
        // The process name is compared with the package name plus ":analytics". For a package
        // "a.b", only process "a.b:analytics" skips the preload; the main process and any other
        // suffix still run it.
        if (!(context.getPackageName() + ":analytics").equals(currentProcessName)) {
            PrefsPreloader.preloadPrefs(context);
            Settings.preloadAsync(context);
        }

        // Returning true tells the system the provider loaded successfully.
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        throw new IllegalStateException("Not allowed.");
    }


    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] as, String s1) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        throw new IllegalStateException("Not allowed.");
    }
}
