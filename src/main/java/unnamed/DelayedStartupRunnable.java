package unnamed;

import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * First result of a new task with several editor actions: the "+" menu opens once by itself, so
 * the user sees what can be added.
 */
public final class DelayedStartupRunnable implements Runnable {
    public final ResultFragment fragment;

    public DelayedStartupRunnable(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentInvalid(fragment) || fragment.popups == null) return;
        if (!fragment.popups.areActionsVisible() && fragment.popups.plusControl != null) {
            fragment.popups.plusControl.performClick();
        }
    }
}
