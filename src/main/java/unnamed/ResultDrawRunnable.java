/*
 * Runnable that, while the fragment is alive, cancels its pending job, refreshes the result and
 * posts a tutorial runnable on the content view one second later.
 */
package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class ResultDrawRunnable implements Runnable {
    public final ResultDrawFragment fragment;

    public ResultDrawRunnable(ResultDrawFragment resultDrawFragment) {
        this.fragment = resultDrawFragment;
    }

    @Override
    public final void run() {
        ResultDrawFragment resultDrawFragment = this.fragment;
        Objects.requireNonNull(resultDrawFragment);
        if (!UtilsCommon.isDead(resultDrawFragment)) {
            // The old job is cancelled before the refresh, so it is not left in flight alongside
            // the new result.
            Utils.cancel(resultDrawFragment.pendingJob);
            resultDrawFragment.updateResult();
            // The 1000 ms delay starts after updateResult returns; a dead fragment gets no
            // tutorial.
            resultDrawFragment.contentView.postDelayed(new ResultDrawTutorialRunnable(resultDrawFragment), 1000);
        }
    }
}
