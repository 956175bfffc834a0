/*
 * Opens the user profile from the sidebar's profile entry. While the activity is alive, it logs an
 * open-profile analytics event with source "sidebar", reports the sidebar action to the drawer
 * wrapper, and then navigates.
 */
package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class SidebarClickListener implements View.OnClickListener {
    public final ToolbarActivity toolbarActivity;

    public SidebarClickListener(final ToolbarActivity toolbarActivity) {
        this.toolbarActivity = toolbarActivity;
    }

    @Override
    public final void onClick(final View view) {
        final ToolbarActivity toolbarActivity = this.toolbarActivity;
        Objects.requireNonNull(toolbarActivity);
        // The finishing check covers all three steps, so no event is logged for a click on a
        // closing screen.
        if (!UtilsCommon.isFinishingOrDestroyed(toolbarActivity)) {
            AnalyticsEvent.logOpenProfile(toolbarActivity, true, 0, "sidebar", null);
            toolbarActivity.drawerWrapper.onSidebarAction(AnalyticsEvent.SidebarActionType.code);
            UserProfileActivity.openProfileFromTabs(toolbarActivity, toolbarActivity, null, null);
        }
    }
}
