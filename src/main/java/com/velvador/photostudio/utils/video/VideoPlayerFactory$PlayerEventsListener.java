/*
 * Callbacks through which player listeners report play, pause, buffering and errors.
 */
package com.velvador.photostudio.utils.video;

import com.google.android.exoplayer2.PlaybackException;

public interface VideoPlayerFactory$PlayerEventsListener {
    void onPlay();

    void onError(PlaybackException error);

    void onPause();

    void onBuffering();
}
