/*
 * A ListenerSet event that reports a track change. Invoking it casts the listener to
 * Player.EventListener and calls Y with the playback info's i field and the stored track
 * selections. The i field is read when the event is invoked, not when it is built.
 */
package unnamed;

import com.google.android.exoplayer2.PlaybackInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.ListenerSet;

public final class TracksChangedEvent implements ListenerSet.Event {
    public final PlaybackInfo playbackInfo;
    public final TrackSelectionArray trackSelections;

    public TracksChangedEvent(PlaybackInfo playbackInfo, TrackSelectionArray trackSelections) {
        this.playbackInfo = playbackInfo;
        this.trackSelections = trackSelections;
    }

    @Override
    public final void invoke(Object listener) {
        ((Player.EventListener) listener)
                .Y(this.playbackInfo.i, this.trackSelections);
    }
}
