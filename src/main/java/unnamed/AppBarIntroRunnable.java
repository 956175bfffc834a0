package unnamed;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;

/**
 * End of the preview intro on first show: a fully expanded app bar goes back to its middle
 * position (resetScrollBehavior checks the layout, the permissions and a finishing activity).
 */
public final class AppBarIntroRunnable implements Runnable {
    public final NewPhotoChooserActivity activity;

    public AppBarIntroRunnable(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resetScrollBehavior();
    }
}
