package com.velvador.stickers.sync;

import android.content.Context;
import android.net.Uri;

import com.velvador.stickers.utils.Utils;

/**
 * Whether sticker packs are being downloaded: the flag "is_syncing" in the preferences
 * "stick_sync", announced on {@link #syncUri} whenever it changes.
 */
public final class SyncStickerService {
    public static final Uri syncUri = Utils.getStickerProviderUri("sync");

    private SyncStickerService() {
    }

    public static void setSyncing(Context context, boolean syncing) {
        context.getSharedPreferences("stick_sync", Context.MODE_PRIVATE).edit().putBoolean("is_syncing", syncing).apply();
        context.getContentResolver().notifyChange(syncUri, null);
    }
}
