/*
 * Base player listener that logs playback errors under the EXO_MEM tag, prints the stack trace and
 * passes the error on to the wrapped listener. Subclasses add state handling.
 */
package com.velvador.photostudio.utils.video;

import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public class VideoPlayerFactory$DelegateEventsListener implements Player.Listener {
    public final VideoPlayerFactory$PlayerEventsListener listener;


    public VideoPlayerFactory$DelegateEventsListener(VideoPlayerFactory$PlayerEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("EXO_MEM", "Exo error " + error.getMessage());
        error.printStackTrace();
        // The wrapped listener may be null.
        if(listener!=null) listener.onError(error);
    }

}
