package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.photostudio.draw.ResultDrawFragment$4;

/**
 * Starts playback on the fragment that owns the listener.
 */
public final class ResultDrawRefreshRunnable implements Runnable {

    public final ResultDrawFragment$4 listener;

    public ResultDrawRefreshRunnable(ResultDrawFragment$4 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The fragment is read from the listener when run.
        ResultDrawFragment fragment = listener.this$0;
        // No state check is made before playback starts.
        fragment.startPlayback();
    }

}
