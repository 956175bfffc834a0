/*
 * Turns off the radius preview of the edit mask fragment when run, and skips the call once the
 * fragment is no longer available.
 */
package unnamed;

import com.velvador.photostudio.fragments.EditMaskFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class EditMaskHideRunnable implements Runnable {
    public final EditMaskFragment fragment;

    public EditMaskHideRunnable(EditMaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        EditMaskFragment fragment = this.fragment;
        if (!UtilsCommon.isFragmentUnavailable(fragment)) {
            fragment.showRadiusPreview(false);
        }
    }
}
