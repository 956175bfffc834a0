package com.velvador.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.velvador.stickers.R;

/**
 * The recently used stickers as an image source.
 */
public class RecentStickerImpl implements ImageSource {

    @Override
    public Cursor query(Context context, Bundle args) {
        final MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_URI});
        long id = 0;
        for (Uri uri : new RecentSticker(context).getAll()) {
            cursor.addRow(new Object[]{id++, uri.toString()});
        }
        return cursor;
    }

    @Override
    public int getEmptyText() {
        return R.string.image_source_recent;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.stckr_ic_recently_used;
    }
}
