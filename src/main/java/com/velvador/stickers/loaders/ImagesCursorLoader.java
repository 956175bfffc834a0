package com.velvador.stickers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velvador.stickers.data.ImageSource;

/**
 * Loads the pictures of an image source.
 */
public class ImagesCursorLoader extends BaseCursorLoader {
    private final ImageSource source;
    private final Bundle args;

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
}
