/*
 * Maps ExoPlayer state changes onto the wrapped listener's callbacks and handles the end of a
 * clip. When playback ends, it rewinds to the start. It then keeps playing if looping, or stops
 * and calls onEnded.
 */
package com.velvador.photostudio.utils.video;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Objects;

public class VideoPlayerStateListener extends VideoPlayerFactory$DelegateEventsListener {
    public final SimpleExoPlayer player;
    public final boolean looping;

    public VideoPlayerStateListener(VideoPlayerFactory$PlayerEventsListener listener, SimpleExoPlayer player, boolean looping) {
        super(listener);
        this.player = player;

        this.looping = looping;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Idle and ended both report a pause, and ready reports play or pause depending on
            // playWhenReady.
            case Player.STATE_IDLE:
                if(listener!=null) listener.onPause();
                break;
            case Player.STATE_BUFFERING:
                if(listener!=null) listener.onBuffering();
                break;
            case Player.STATE_READY:
                if(listener!=null) {
                    if (playWhenReady) {
                        listener.onPlay();
                    } else listener.onPause();
                }
                break;
            case Player.STATE_ENDED:
                if(listener!=null) listener.onPause();
                break;
        }
        if (playbackState == Player.STATE_ENDED) {
            // Seeking to 0 from the ended state with playWhenReady still true makes a looping clip
            // start again.
            player.seekTo(0);
            if(!looping){
                player.setPlayWhenReady(false);
                // instanceof is false for null, so no separate null check is needed. Other
                // listener types get only the onPause above.
                if(listener instanceof VideoPlayerFactory$SimplePlayerEventsListener) {
                        ((VideoPlayerFactory$SimplePlayerEventsListener)listener).onEnded();
                }
            }
        }
    }
}
