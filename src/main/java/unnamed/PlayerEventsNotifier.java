/*
 * Called by a ListenerSet when an iteration finishes: wraps the collected flags in Player.Events
 * and passes them with the stored player to the listener's onEvents.
 */
package unnamed;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;

/** Implementation of {@link ListenerSet.IterationFinishedEvent} to inform the listener of events. */
public final class PlayerEventsNotifier implements ListenerSet.IterationFinishedEvent {

  public final Player player;

  public PlayerEventsNotifier(Player player) {
    this.player = player;
  }

  @Override
  public final void invoke(Object listener, FlagSet flags) {
    // The listener must be a Player.EventListener, or the cast below throws ClassCastException.
    Player $this = this.player;
    ((Player.EventListener) listener).onEvents($this, new Player.Events(flags));
  }

}
