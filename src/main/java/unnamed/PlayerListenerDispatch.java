/*
 * Static no-op counterparts of the Player.Listener callbacks. Each method takes the listener
 * first, then that callback's own parameters, and has an empty body, so calling any of them
 * changes nothing. None of them reads the listener, so a null listener is accepted.
 */
package unnamed;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/** Empty default implementations of the {@link Player.Listener} callbacks. */
public final class PlayerListenerDispatch {
  public static void onAvailableCommandsChanged(Player.Listener listener, Player.Commands commands) {
  }

  /**
   * The cues come as a raw List, so any element type compiles; the body never reads it.
   */
  public static void onCues(Player.Listener listener, List cues) {
  }

  public static void onDeviceInfoChanged(Player.Listener listener, DeviceInfo deviceInfo) {
  }

  /**
   * volume and muted are ignored; no range is checked, so any int is accepted.
   */
  public static void onDeviceVolumeChanged(Player.Listener listener, int volume, boolean muted) {
  }

  public static void onEvents(Player.Listener listener, Player player, Player.Events events) {
  }

  public static void onIsLoadingChanged(Player.Listener listener, boolean isLoading) {
  }

  public static void onIsPlayingChanged(Player.Listener listener, boolean isPlaying) {
  }

  public static void onMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int reason) {
  }

  public static void onMediaMetadataChanged(Player.Listener listener, MediaMetadata mediaMetadata) {
  }

  public static void onMetadata(Player.Listener listener, Metadata metadata) {
  }

  public static void onPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {
  }

  public static void onPlaybackParametersChanged(Player.Listener listener, PlaybackParameters parameters) {
  }

  public static void onPlaybackStateChanged(Player.Listener listener, int state) {
  }

  public static void onPlaybackSuppressionReasonChanged(Player.Listener listener, int reason) {
  }

  /**
   * This method and onPlayerErrorChanged both ignore the exception, including a null one.
   */
  public static void onPlayerError(Player.Listener listener, PlaybackException error) {
  }

  public static void onPlayerErrorChanged(Player.Listener listener, PlaybackException error) {
  }

  /**
   * The two PositionInfo values and the reason are dropped without being compared.
   */
  public static void onPositionDiscontinuity(Player.Listener listener, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
  }

  public static void onRenderedFirstFrame(Player.Listener listener) {
  }

  public static void onRepeatModeChanged(Player.Listener listener, int repeatMode) {
  }

  public static void onShuffleModeEnabledChanged(Player.Listener listener, boolean enabled) {
  }

  public static void onSkipSilenceEnabledChanged(Player.Listener listener, boolean enabled) {
  }

  /**
   * Width and height are not validated, so zero or negative sizes are accepted silently.
   */
  public static void onSurfaceSizeChanged(Player.Listener listener, int width, int height) {
  }

  public static void onTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {
  }

  public static void onTracksInfoChanged(Player.Listener listener, TracksInfo tracksInfo) {
  }

  public static void onVideoSizeChanged(Player.Listener listener, VideoSize videoSize) {
  }

  /**
   * Any float, including NaN, is accepted and ignored.
   */
  public static void onVolumeChanged(Player.Listener listener, float volume) {
  }
}
