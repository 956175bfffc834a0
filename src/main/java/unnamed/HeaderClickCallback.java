package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Button of the stickers result header: on the main screen (hamburger) it opens the side drawer;
 * elsewhere (close icon) it closes the screen.
 */
public final class HeaderClickCallback implements OnItemClickListener {
    public final SNDStickersResultFragment fragment;
    public final boolean hamburgerMode;

    public HeaderClickCallback(SNDStickersResultFragment fragment, boolean hamburgerMode) {
        this.fragment = fragment;
        this.hamburgerMode = hamburgerMode;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        FragmentActivity activity = fragment.requireActivity();
        if (hamburgerMode && activity instanceof ToolbarActivity && ((ToolbarActivity) activity).drawerWrapper != null) {
            ((ToolbarActivity) activity).drawerWrapper.openDrawer(AnalyticsEvent.SidebarActionType.button_sidebar);
        } else {
            activity.onBackPressed();
        }
    }
}
