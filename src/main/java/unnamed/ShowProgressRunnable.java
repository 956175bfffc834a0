package unnamed;

import android.view.View;

/** Posted to a progress view's own queue, so it may be asked for from any thread. */
public final class ShowProgressRunnable implements Runnable {
    public final View view;

    public ShowProgressRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.VISIBLE);
    }
}
