/*
 * Holds a PlaybackInfo. When the listener set invokes the event, it casts the listener to
 * Player.EventListener and passes the info's field o to its c0 callback.
 */
package unnamed;

import com.google.android.exoplayer2.PlaybackInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;

public final class PlaybackStateEvent implements ListenerSet.Event {
    public final PlaybackInfo playbackInfo;

    public PlaybackStateEvent(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    @Override
    public final void invoke(Object listener) {
        PlaybackInfo info = playbackInfo;
        ((Player.EventListener) listener).c0(info.o);
    }
}
