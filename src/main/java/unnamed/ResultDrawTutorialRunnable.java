/*
 * Deferred action for the drawing result fragment. Unless the fragment has been detached, it
 * starts the drawing tutorial with true and then calls setLockFrame with false and 1.0f.
 */
package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.utils.UtilsCommon;

public final class ResultDrawTutorialRunnable implements Runnable {
    public final ResultDrawFragment fragment;

    public ResultDrawTutorialRunnable(ResultDrawFragment proxy) {
        fragment = proxy;
    }

    @Override
    public final void run() {
        ResultDrawFragment proxy = fragment;

        if (UtilsCommon.isFragmentDetached(proxy)) {
            return;
        }

        proxy.startDrawingTutorial(true);

        proxy.setLockFrame(false, 1.0f);
    }
}
