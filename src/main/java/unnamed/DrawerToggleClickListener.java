package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.wastickers.fragments.SNDStickersProcessingFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Stickers processing title button: on the main screen it opens the side drawer (hamburger icon);
 * elsewhere it closes the screen (close icon).
 */
public final class DrawerToggleClickListener implements View.OnClickListener {
    public final SNDStickersProcessingFragment fragment;
    public final boolean isMain;

    public DrawerToggleClickListener(SNDStickersProcessingFragment fragment, boolean isMain) {
        this.fragment = fragment;
        this.isMain = isMain;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentGone(fragment)) return;
        FragmentActivity activity = fragment.requireActivity();
        if (isMain && activity instanceof ToolbarActivity && ((ToolbarActivity) activity).drawerWrapper != null) {
            ((ToolbarActivity) activity).drawerWrapper.openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar);
        } else {
            activity.onBackPressed();
        }
    }
}
