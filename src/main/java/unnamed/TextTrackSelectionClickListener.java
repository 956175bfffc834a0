/*
 * On click, takes the player's current track selection parameters, adds track type 3 to their
 * disabled types, applies the rebuilt parameters to the player and dismisses the popup held by the
 * control view. When the control view has no player, the click does nothing, and the popup stays
 * open.
 */
package unnamed;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.common.collect.ImmutableSet;

/**
 * Click listener that disables text tracks on the player and dismisses the popup.
 */
public final class TextTrackSelectionClickListener implements View.OnClickListener {

    public final StyledPlayerControlView.TextTrackSelectionAdapter adapter;

    public TextTrackSelectionClickListener(StyledPlayerControlView.TextTrackSelectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        StyledPlayerControlView.TextTrackSelectionAdapter $this = this.adapter;
        Player player = $this.this$0$.g0;
        if (player != null) {
            TrackSelectionParameters trackSelectionParameters = player.N();

            Player player2 = $this.this$0$.g0;
            TrackSelectionParameters.Builder trackSelectionParametersBuilder =
                    trackSelectionParameters.a();
            ImmutableSet.Builder disabledTrackTypes = new ImmutableSet.Builder<>();
            // Types already disabled in the current parameters are copied in first, so they stay
            // disabled; as a set, the result holds 3 only once even if it was already present.
            disabledTrackTypes.f(trackSelectionParameters.M);
            // Text track type.
            disabledTrackTypes.e(3);

            player2.z(trackSelectionParametersBuilder.c(disabledTrackTypes.h()).a());
            // Runs only inside the player check, so the popup is dismissed only after the new
            // parameters have been applied.
            $this.this$0$.B0.dismiss();
        }
    }
}
