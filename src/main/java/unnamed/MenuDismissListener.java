package unnamed;

import androidx.appcompat.widget.PopupMenu;

import com.velvador.photostudio.fragments.ProfileTabsFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The feed-mode menu closed: it is forgotten and the tab arrow points down again. */
public final class MenuDismissListener implements PopupMenu.OnDismissListener {
    public final ProfileTabsFragment fragment;

    public MenuDismissListener(ProfileTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        if (fragment.popupMenu == menu) fragment.popupMenu = null;
        if (!UtilsCommon.isFragmentInactive(fragment)) fragment.updateTabArrow();
    }
}
