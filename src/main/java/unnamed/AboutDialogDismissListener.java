package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The send-logs dialog closed: the action lock is stamped again, so the tap that closed it cannot
 * start the flow a second time at once.
 */
public final class AboutDialogDismissListener implements DialogInterface.OnDismissListener {
    public final AboutActivity aboutActivity;

    public AboutDialogDismissListener(AboutActivity aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (UtilsCommon.isFinishingOrDestroyed(aboutActivity)) return;
        aboutActivity.markLaunched();
    }
}
