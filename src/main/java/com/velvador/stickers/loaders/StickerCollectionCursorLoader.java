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
public class StickerCollectionCursorLoader extends BaseCursorLoader {
    private final StickerCollectionSource source;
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
        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
