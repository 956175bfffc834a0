package unnamed;

import com.velvador.photostudio.activities.ConstructorActivity;

/**
 * The edited masks are in the constructor's steps: processing starts again from the first step
 * (the steps after it depend on its masks) and the content is redrawn.
 */
public final class ConstructorEditMaskRunnable implements Runnable {
    public final ConstructorActivity activity;

    public ConstructorEditMaskRunnable(ConstructorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.refreshContent();
        activity.processNextStep(0);
    }
}
