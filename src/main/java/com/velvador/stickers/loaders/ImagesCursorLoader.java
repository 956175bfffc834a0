package com.velvador.stickers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velvador.stickers.data.ImageSource;

/**
 * Loads the pictures of an image source.
 */
public class ImagesCursorLoader extends BasicCoroutineLoader<Cursor> {
    private final ImageSource source;
    private final Bundle args;
    private Cursor cursor;

    public ImagesCursorLoader(Context context, ImageSource source, Bundle args) {
        super(context);
        this.source = source;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor c = source.query(context, args);
        if (c != null) c.getCount();
        return c;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) data.close();
            return;
        }
        final Cursor old = cursor;
        cursor = data;
        if (isStarted()) super.deliverResult(data);
        if (old != null && old != data && !old.isClosed()) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) deliverResult(cursor);
        if (takeContentChanged() || cursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) data.close();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        cursor = null;
    }
}
