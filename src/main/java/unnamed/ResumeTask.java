package unnamed;

import com.velvador.photostudio.notifications.LocalNotificationHelper;

/** The app is in front again: the user sees the result there, so no notification is kept for it. */
public final class ResumeTask implements Runnable {
    public final LocalNotificationHelper helper;

    public ResumeTask(LocalNotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.setLastResultData(null);
    }
}
