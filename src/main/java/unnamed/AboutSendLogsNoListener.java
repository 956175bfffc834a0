package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** "No" in the send-logs dialog: the feedback mail is opened without the logs. */
public final class AboutSendLogsNoListener implements DialogInterface.OnClickListener {
    public final AboutActivity aboutActivity;

    public AboutSendLogsNoListener(AboutActivity aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFinishingOrDestroyed(aboutActivity)) return;
        if (AboutActivity.sendFeedback(aboutActivity, null)) {
            aboutActivity.markLaunched();
        }
    }
}
