/*
 * Click handler that toggles full-screen mode on a StyledPlayerControlView: it negates the view's
 * j0 flag, passes the new value to l for both I0 and J0, then reports it to the
 * OnFullScreenModeChangedListener held in i0.
 */
package unnamed;

import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;

public final class FullScreenToggleListener implements View.OnClickListener {
    public final StyledPlayerControlView controlView;

    public FullScreenToggleListener(StyledPlayerControlView styledPlayerControlView) {
        this.controlView = styledPlayerControlView;
    }

    @Override
    public final void onClick(View view) {
        StyledPlayerControlView styledPlayerControlView = this.controlView;
        // Clicks do nothing while no OnFullScreenModeChangedListener is set, so the flag never
        // changes without a listener to tell.
        if (styledPlayerControlView.i0 != null) {
            styledPlayerControlView.j0 = !styledPlayerControlView.j0;
            styledPlayerControlView.l(styledPlayerControlView.I0, styledPlayerControlView.j0);
            styledPlayerControlView.l(styledPlayerControlView.J0, styledPlayerControlView.j0);
            StyledPlayerControlView.OnFullScreenModeChangedListener onFullScreenModeChangedListener = styledPlayerControlView.i0;
            if (onFullScreenModeChangedListener != null) {
                onFullScreenModeChangedListener.a(styledPlayerControlView.j0);
            }
        }
    }
}
