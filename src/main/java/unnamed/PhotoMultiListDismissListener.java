/*
 * When the fragment's popup window is dismissed, animates its help control with true and clears
 * the fragment's popupWindow reference, unless the fragment is already detached.
 */
package unnamed;

import android.widget.PopupWindow;

import com.velvador.photostudio.fragments.PhotoMultiListFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class PhotoMultiListDismissListener implements PopupWindow.OnDismissListener {
    public final PhotoMultiListFragment fragment;

    public PhotoMultiListDismissListener(PhotoMultiListFragment proxy) {
        fragment = proxy;
    }

    @Override
    public final void onDismiss() {
        PhotoMultiListFragment proxy = fragment;

        // A detached fragment keeps its popupWindow reference, since the clearing below is
        // skipped.
        if (UtilsCommon.isFragmentDetached(proxy)) {
            return;
        }

        proxy.animateHelpControl(true);

        proxy.popupWindow = null;
    }
}
