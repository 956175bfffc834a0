package com.velvador.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * A list of pictures to choose from: a cursor with a column "uri" (and "_id"), the text and icon
 * shown when it is empty.
 */
public interface ImageSource {
    String COLUMN_ID = "_id";
    String COLUMN_URI = "uri";

    /** Image sources by index: 0 the stickers of a group, 1 the recently used stickers. */
    interface ImageSourceProvider {
        ImageSource get(int index);
    }

    ImageSourceProvider IMAGE_SOURCE_PROVIDER_DUMMY = index -> index == 1 ? new RecentStickerImpl() : new StickerImpl();

    /** The pictures; args are the arguments of the list (e.g. the group name). */
    Cursor query(Context context, Bundle args);

    default Uri getUri(Cursor cursor) {
        final int column = cursor.getColumnIndex(COLUMN_URI);
        final String value = column >= 0 ? cursor.getString(column) : null;
        return value != null ? Uri.parse(value) : null;
    }

    int getEmptyText();

    int getEmptyIcon();

    /** Records a picture being chosen or unchosen; true when the source changed. */
    default boolean updateSelection(Context context, Uri uri, boolean selected) {
        return false;
    }

    /** True when the source can list its pictures now. */
    default boolean isReady() {
        return true;
    }
}
