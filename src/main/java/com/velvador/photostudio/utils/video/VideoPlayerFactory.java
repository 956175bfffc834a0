package com.velvador.photostudio.utils.video;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Builds the players of the app's video views. The listener pieces are in the
 * VideoPlayerFactory$... files beside this one.
 */
public final class VideoPlayerFactory {

    private VideoPlayerFactory() {
    }

    /**
     * A player for uri at volume, started when ready. Looping repeats the video; otherwise it
     * stops at the start after the end.
     */
    public static SimpleExoPlayer createPlayer(Context context, Uri uri, float volume, boolean looping,
                                               @Nullable VideoPlayerFactory$PlayerEventsListener listener) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.setVolume(volume);
        player.addListener(new VideoFirstFrameListener(context, listener));
        player.addListener(new VideoPlayerStateListener(listener, player, looping));
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setPlayWhenReady(true);
        player.prepare();
        return player;
    }
}
