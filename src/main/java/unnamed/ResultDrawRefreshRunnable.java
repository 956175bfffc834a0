/*
 * Runnable that calls startPlayback on the stored ResultDrawFragment; it holds no other state, so
 * one instance can be posted again and again.
 */
package unnamed;

import com.velvador.photostudio.draw.ResultDrawFragment;

/**
 * Starts playback on the fragment again (the tutorial loop).
 */
public final class ResultDrawRefreshRunnable implements Runnable {

    public final ResultDrawFragment fragment;

    public ResultDrawRefreshRunnable(ResultDrawFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ResultDrawFragment fragment = this.fragment;
        fragment.startPlayback();
    }

}
