package unnamed;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;

/**
 * After recreation, on the next frame: a fully expanded app bar goes back to its middle
 * position (resetScrollBehavior checks the layout, the permissions and a finishing activity).
 */
public final class AppBarPostRunnable implements Runnable {
    public final NewPhotoChooserActivity activity;

    public AppBarPostRunnable(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resetScrollBehavior();
    }
}
