/*
 * Deferred task that asks a CompositionInfoFragment to reload its collage, passing false, but only
 * while UtilsCommon still reports the fragment as available.
 */
package unnamed;

import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class CompositionInfoRunnable implements Runnable {
    public final CompositionInfoFragment fragment;

    public CompositionInfoRunnable(CompositionInfoFragment compositionInfoFragment) {
        this.fragment = compositionInfoFragment;
    }

    @Override
    public final void run() {
        CompositionInfoFragment compositionInfoFragment = this.fragment;
        // The check is made when the task runs, not when it is built, so an unavailable fragment
        // is left alone.
        if (!UtilsCommon.isFragmentUnavailable(compositionInfoFragment)) {
            compositionInfoFragment.loadCollage(false);
        }
    }
}
