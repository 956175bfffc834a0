/*
 * Static methods with empty bodies, each taking the listener first and then that event's
 * arguments, so any of them can serve as the default body for one callback. None of them reads or
 * changes any state, so they can be called in any order, any number of times, with null arguments,
 * and nothing happens.
 */
package unnamed;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

// Empty default handlers for Player.EventListener, one per event.

public final class PlayerListenerEvents {

    /**
     * Deprecated counterpart of onIsLoadingChanged, which takes the same boolean; both bodies are
     * empty.
     */
    @Deprecated
    public static void onLoadingChangedDeprecated(Player.EventListener listener, boolean isLoading) {
    }

    /**
     * Handles the loading flag.
     */
    public static void onIsLoadingChanged(Player.EventListener listener, boolean isLoading) {
    }

    public static void onAvailableCommandsChanged(Player.EventListener listener, Player.Commands commands) {
    }

    /**
     * Deprecated form that takes the playWhenReady flag together with an int state.
     */
    @Deprecated
    public static void onPlayerStateChangedDeprecated(Player.EventListener listener, boolean playWhenReady,
                                                      int state) {
    }

    /**
     * This form pairs the playWhenReady flag with an int named reason rather than a state; the int
     * is ignored.
     */
    public static void onPlayerStateChanged(Player.EventListener listener, boolean playWhenReady, int reason) {
    }

    public static void onIsPlayingChanged(Player.EventListener listener, boolean isPlaying) {
    }

    public static void onRepeatModeChanged(Player.EventListener listener, int repeatMode) {
    }

    public static void onMediaItemTransition(Player.EventListener listener, MediaItem mediaItem,
                                             int reason) {
    }

    public static void onPlayerError(Player.EventListener listener, PlaybackException error) {
    }

    public static void onMediaMetadataChanged(Player.EventListener listener, MediaMetadata metadata) {
    }

    public static void onShuffleModeEnabledChanged(Player.EventListener listener, boolean enabled) {
    }

    /**
     * Deprecated and takes no event data beyond the listener.
     */
    @Deprecated
    public static void onSeekProcessed(Player.EventListener listener) {
    }

    public static void onTracksInfoChanged(Player.EventListener listener, TracksInfo tracksInfo) {
    }

    public static void onTrackSelectionParametersChanged(Player.EventListener listener, TrackSelectionParameters parameters) {
    }

    /**
     * The timeline and the reason int both arrive in one call and are ignored.
     */
    public static void onTimelineChanged(Player.EventListener listener, Timeline timeline, int reason) {
    }

    public static void onPlaybackParametersChanged(Player.EventListener listener, PlaybackParameters parameters) {
    }

    /**
     * Deprecated form that takes a TrackGroupArray and a TrackSelectionArray, where
     * onTracksInfoChanged takes a single TracksInfo.
     */
    @Deprecated
    public static void onTracksChangedDeprecated(Player.EventListener listener,
                                                 TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * Deprecated form that takes only the reason; the form at the end of the class also takes the
     * old and new positions.
     */
    @Deprecated
    public static void onPositionDiscontinuityDeprecated(Player.EventListener listener, int reason) {
    }

    /**
     * Takes just the int state, without the playWhenReady flag.
     */
    public static void onPlaybackStateChanged(Player.EventListener listener, int state) {
    }

    public static void onPlaybackSuppressionReasonChanged(Player.EventListener listener, int reason) {
    }

    /**
     * Takes a PlaybackException, the same argument type as onPlayerError.
     */
    public static void onPlayerErrorChanged(Player.EventListener listener, PlaybackException error) {
    }

    /**
     * Receives the Player and a batch of Player.Events in one call, and ignores both.
     */
    public static void onEvents(Player.EventListener listener, Player player, Player.Events events) {
    }

    /**
     * The old position, the new position and the reason are all ignored.
     */
    public static void onPositionDiscontinuity(Player.EventListener listener,
                                               Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                               int reason) {
    }
}
