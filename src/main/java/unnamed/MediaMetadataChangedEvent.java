/*
 * Delivers a media metadata value to listeners of a ListenerSet. invoke casts each listener to
 * Player.EventListener and passes it the stored metadata, so a listener of another type throws
 * ClassCastException.
 */
package unnamed;

import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;

public final class MediaMetadataChangedEvent implements ListenerSet.Event {
    public final MediaMetadata mediaMetadata;

    public MediaMetadataChangedEvent(MediaMetadata mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }

    @Override
    public final void invoke(Object listener) {
        MediaMetadata metadata = this.mediaMetadata;
        ((Player.EventListener) listener).A(metadata);
    }
}
