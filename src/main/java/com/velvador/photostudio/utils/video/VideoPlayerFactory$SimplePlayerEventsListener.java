package com.velvador.photostudio.utils.video;

import com.google.android.exoplayer2.PlaybackException;

public abstract class VideoPlayerFactory$SimplePlayerEventsListener implements VideoPlayerFactory$PlayerEventsListener {
    public final boolean autoResume;
    /**
     * Set by the first-frame listener and never reset here.
     */
    public boolean released;

    public VideoPlayerFactory$SimplePlayerEventsListener() {
        autoResume = true;
    }

    @Override
    public void onPlay() {
        // autoResume is always true, so only released decides the result here.
        setPlaying(autoResume && !released);
    }

    @Override
    public void onError(PlaybackException error) {

    }

    @Override
    public void onPause() {
        setPlaying(true);
    }

    @Override
    public void onBuffering() {
        setPlaying(true);
    }

    public abstract void setPlaying(boolean playing);

    /** Playback reached the end of a clip that does not loop. */
    public void onEnded() {
    }

    /** The player has its first frames and can play. */
    public void onReady() {
    }

    /** The still preview over the video should show (true) or hide (false). */
    public void onPreviewVisibilityChanged(boolean visible) {
    }
}
