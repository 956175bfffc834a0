package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** End of the crop tutorial pause: the invisible lock frame goes and the toolbar is usable again. */
public final class HideTutorialRunnable implements Runnable {
    public final ResultDrawFragment fragment;

    public HideTutorialRunnable(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentDead(fragment)) return;
        fragment.setLockFrame(false, 0);
        fragment.updateToolbarState();
    }
}
