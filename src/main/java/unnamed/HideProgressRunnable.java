package unnamed;

import android.view.View;

/** Posted to a progress view's own queue, so it may be asked for from any thread. */
public final class HideProgressRunnable implements Runnable {
    public final View view;

    public HideProgressRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
    }
}
