package com.velvador.stickers.frames;

import android.net.Uri;

/**
 * Collage frames: images drawn over the whole result. The frame named "name" is the asset
 * "frames/name.png", so its uri can be loaded by Glide like any asset.
 */
public final class FrameSource {
    public static final String FRAMES_ASSET_URI = "file:///android_asset/frames/";

    private FrameSource() {
    }

    public static boolean isFrameUri(Uri uri) {
        return uri != null && uri.toString().startsWith(FRAMES_ASSET_URI);
    }

    public static Uri getFrameUri(String name) {
        return Uri.parse(FRAMES_ASSET_URI + name + ".png");
    }
}
