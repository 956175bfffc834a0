/*
 * When the player renders its first frame, marks the listener released and calls
 * setPlaying(false), so any later onPlay passes false. It returns early when UtilsCommon.isDead
 * reports the context.
 */
package com.velvador.photostudio.utils.video;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.velvador.stickers.utils.UtilsCommon;

public class VideoFirstFrameListener implements Player.Listener {
            public final Context context;
            public final VideoPlayerFactory$PlayerEventsListener listener;

    public VideoFirstFrameListener(Context context, VideoPlayerFactory$PlayerEventsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onRenderedFirstFrame() {
        if (UtilsCommon.isDead(context)) return;
        // The casts need a VideoPlayerFactory$SimplePlayerEventsListener; any other listener type
        // throws ClassCastException.
        if(listener!=null) {
            ((VideoPlayerFactory$SimplePlayerEventsListener)listener).released = true;
            ((VideoPlayerFactory$SimplePlayerEventsListener)listener).setPlaying(false);
        }
    }
}
