/*
 * Handles taps on the player's overflow show and hide buttons. It always calls the layout
 * manager's h(), then starts q for the show button or r for the hide button. Any other view id
 * only triggers h().
 */
package unnamed;

import android.view.View;

import com.google.android.exoplayer2.ui.R$id;
import com.google.android.exoplayer2.ui.StyledPlayerControlViewLayoutManager;

public final class OverflowButtonClickListener implements View.OnClickListener {
    public final StyledPlayerControlViewLayoutManager layoutManager;

    public OverflowButtonClickListener(StyledPlayerControlViewLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public final void onClick(final View view) {
        final StyledPlayerControlViewLayoutManager layoutManager = this.layoutManager;
        layoutManager.h();
        if (view.getId() == R$id.exo_overflow_show) {
            layoutManager.q.start();
        }
        else if (view.getId() == R$id.exo_overflow_hide) {
            layoutManager.r.start();
        }
    }
}
