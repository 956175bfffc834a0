package unnamed;

import android.content.DialogInterface;
import android.net.Uri;

import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * "Yes" in the send-logs dialog: the logs are zipped in the background (LogcatZipCollector), then
 * the feedback mail is opened with the zip attached, or without it when collecting failed.
 */
public final class AboutSendLogsYesListener implements DialogInterface.OnClickListener {
    public final AboutActivity aboutActivity;

    public AboutSendLogsYesListener(AboutActivity aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {
        final AboutActivity aboutActivity = this.aboutActivity;
        if (UtilsCommon.isFinishingOrDestroyed(aboutActivity)) return;
        KtUtils.executeAsyncOnLifecycle("SendLogs", aboutActivity, new LogcatZipCollector(aboutActivity),
                new KtUtils.OnPostExecute<Object>() {
                    @Override
                    public void onResult(Object result) {
                        if (UtilsCommon.isFinishingOrDestroyed(aboutActivity)) return;
                        if (AboutActivity.sendFeedback(aboutActivity, (Uri) result)) {
                            aboutActivity.markLaunched();
                        }
                    }
                });
    }
}
