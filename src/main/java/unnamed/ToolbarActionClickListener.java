/*
 * Click handler for a toolbar action mode: unless UtilsCommon.isClickBlocked returns true for the
 * view, it logs a back-button analytics event with the mode's logTag and then finishes the mode.
 */
package unnamed;

import android.view.View;

import com.velvador.photostudio.controls.ToolbarActionMode;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

public final class ToolbarActionClickListener implements View.OnClickListener {

    public final ToolbarActionMode actionMode;

    public ToolbarActionClickListener(ToolbarActionMode actionMode) {
        this.actionMode = actionMode;
    }

    @Override
    public final void onClick(View v) {
        final ToolbarActionMode $this = actionMode;
        handleClick(v, $this);
    }

    private static final void handleClick(View view, final ToolbarActionMode actionMode) {
        // A blocked click returns before logging, so neither the event nor finish happens.
        if (UtilsCommon.isClickBlocked(view))
            return;

        AnalyticsEvent.logBackButton(view.getContext(), true, actionMode.logTag);

        // Finishing comes after logging, so the event is recorded even if finish throws.
        actionMode.finish();

    }
}
