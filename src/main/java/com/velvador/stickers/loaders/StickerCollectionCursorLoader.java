package com.velvador.stickers.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velvador.stickers.data.StickerCollectionSource;

/**
 * Loads the sticker groups and loads them again when {@link StickerCollectionSource#CONTENT_URI}
 * announces a change (a pack installed or downloaded).
 */
public class StickerCollectionCursorLoader extends BasicCoroutineLoader<Cursor> {
    private final StickerCollectionSource source;
    private Cursor cursor;
    private ContentObserver observer;

    public StickerCollectionCursorLoader(Context context, StickerCollectionSource source, Bundle args) {
        super(context);
        this.source = source;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor c = source.query();
        c.getCount();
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
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            context.getContentResolver().registerContentObserver(StickerCollectionSource.CONTENT_URI, true, observer);
        }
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
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        cursor = null;
    }
}
