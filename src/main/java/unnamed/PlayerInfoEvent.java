/*
 * ListenerSet event that reads playbackInfo.j.d from its stored PlaybackInfo at dispatch time and
 * passes it to q on each Player.EventListener.
 */
package unnamed;

import com.google.android.exoplayer2.PlaybackInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;

public final class PlayerInfoEvent implements ListenerSet.Event {
    public final PlaybackInfo playbackInfo;

    public PlayerInfoEvent(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    @Override
    public final void invoke(Object obj) {
        // A listener that is not a Player.EventListener makes the cast throw ClassCastException.
        PlaybackInfo playbackInfo = this.playbackInfo;
        ((Player.EventListener) obj).q(playbackInfo.j.d);
    }
}
