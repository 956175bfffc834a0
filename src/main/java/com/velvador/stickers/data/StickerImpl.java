package com.velvador.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.velvador.stickers.R;
import com.velvador.stickers.models.StickersGroup;

/**
 * The stickers of one group ("sticks_group_name" in the arguments) as an image source.
 */
public class StickerImpl implements ImageSource {
    /** The tab a group opens on. */
    public static final int defaultType = 0;

    @Override
    public Cursor query(Context context, Bundle args) {
        final MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_URI});
        final String groupName = args != null ? args.getString("sticks_group_name") : null;
        if (groupName == null) return cursor;
        final StickersGroup group = new StickerCollectionSource(context).getGroup(groupName);
        if (group == null) return cursor;
        long id = 0;
        for (Uri uri : group.uris) {
            cursor.addRow(new Object[]{id++, uri.toString()});
        }
        return cursor;
    }

    @Override
    public int getEmptyText() {
        return R.string.error_no_image;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.stckr_ic_image_corrupted;
    }
}
