package unnamed;

import com.velvador.photostudio.notifications.LocalNotificationHelper;

/** The app went idle (to the background): tells of a finished processing, if one waits. */
public final class PauseTask implements Runnable {
    public final LocalNotificationHelper helper;

    public PauseTask(LocalNotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.showIfAllowed();
    }
}
