package com.velvador.photostudio.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.Loader;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.stickers.loaders.BasicCoroutineLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Reads a cursor in the background and reloads when any of the cursor's notification URIs change.
 * Subclasses supply openCursor and parseCursor.
 */
public abstract class BasicCursorDataLoader<D> extends BasicCoroutineLoader<D> {
    public final Loader<D>.ForceLoadContentObserver contentObserver = this.new ForceLoadContentObserver();
    public D loadedData;
    public ContentResolver contentResolver;

    public BasicCursorDataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isAbandoned()) {
            // Result is no longer wanted, only release the observer
            unregisterObserver();
            return;
        }
        // The data is kept even when it is not passed on, so onStartLoading can hand it back without
        // reloading.
        loadedData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onReset() {
        cancelLoad();
        // The observer and the kept data are both dropped, so the next onStartLoading has to load again.
        unregisterObserver();
        loadedData = null;
    }

    @Override
    public void onStartLoading() {
        // Reloads when nothing is kept yet or the content changed. Otherwise the kept data is
        // delivered again.
        if (loadedData == null || takeContentChanged()) forceLoad();
        else deliverResult(loadedData);
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public D loadInBackground() {
        CompatCursor cursor = openCursor();
        try {
            // Ensure the cursor window is filled.
            cursor.getCount();
            // Registered before parsing, so a change during parsing still triggers a reload. The
            // registration stays with the resolver after the cursor is closed.
            registerObservers(cursor);

            return parseCursor(cursor);
        } finally {
            // Closed even when parsing throws.
            UtilsCommon.closeCursor(cursor);
        }
    }

    @Override
    public void onCanceled(D data) {
        unregisterObserver();
    }

    public abstract CompatCursor openCursor();

    public abstract D parseCursor(Cursor cursor);

    public final void registerObservers(CompatCursor cursor) {
        contentResolver = cursor.contentResolver;
        if (contentResolver == null) return;

        // Any earlier registration is dropped first, so repeated loads don't stack registrations
        // or keep watching old URIs.
        contentResolver.unregisterContentObserver(contentObserver);

        List<Uri> uris = cursor.notificationUris;
        if (contentResolver == null || UtilsCommon.isEmptyCollection(uris)) return;
        synchronized (contentObserver) {
            if (contentResolver != null)
                for (Uri uri : uris)
                    contentResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    public final void unregisterObserver() {
        if (contentResolver != null) synchronized (contentObserver) {
            if (contentResolver != null) {
                contentResolver.unregisterContentObserver(contentObserver);
                contentResolver = null;
            }
        }
    }
}
