package com.velvador.stickers.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The stickers used most recently, newest first, at most {@link #MAX_COUNT}; kept in the
 * preferences and announced on {@link #CONTENT_URI}.
 */
public class RecentSticker {
    public static final int MAX_COUNT = 48;
    public static final Uri CONTENT_URI = com.velvador.stickers.utils.Utils.getStickerProviderUri("recent");
    private static final String PREFS = "recent_stickers";
    private static final String KEY = "uris";

    private final Context context;

    public RecentSticker(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized ArrayList<Uri> getAll() {
        final ArrayList<Uri> list = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(prefs().getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(Uri.parse(array.getString(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Puts the sticker first, dropping an older entry of it and the oldest beyond the limit. */
    public synchronized void add(Uri uri) {
        if (uri == null) return;
        final ArrayList<Uri> list = getAll();
        list.remove(uri);
        list.add(0, uri);
        while (list.size() > MAX_COUNT) list.remove(list.size() - 1);
        final JSONArray array = new JSONArray();
        for (Uri u : list) array.put(u.toString());
        prefs().edit().putString(KEY, array.toString()).apply();
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }
}
