/*
 * Handles a tap on the About screen's send-logs control. It does nothing once the activity is
 * finishing or has saved its state. Otherwise it marks the activity as launched and picks a path
 * from a settings flag: show a yes/no confirmation dialog, or send feedback right away.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class AboutSendLogsClickListener implements View.OnClickListener {
    public final AboutActivity aboutActivity;

    public AboutSendLogsClickListener(final AboutActivity aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    public final void onClick(final View view) {
        final AboutActivity aboutActivity = this.aboutActivity;
        Objects.requireNonNull(aboutActivity);
        // Clicks while finishing or within the lock window of isStateSaved are ignored, so a quick double tap
        // cannot start two flows.
        if (!UtilsCommon.isFinishingOrDestroyed(aboutActivity) && !aboutActivity.isStateSaved()) {
            aboutActivity.markLaunched();
            // On the dialog path, AboutSendLogsYesListener and AboutSendLogsNoListener decide what
            // follows each answer, and AboutDialogDismissListener reacts however the dialog
            // closes.
            if (Settings.isShowSendLogsToSupportDialog(aboutActivity)) {
                final Dialog create = new MaterialAlertDialogBuilder(aboutActivity, R.style.Theme_Photo_Styled_Dialog).setMessage(R.string.send_logs_dialog_message).setPositiveButton(R.string.send_logs_dialog_yes, new AboutSendLogsYesListener(aboutActivity)).setNegativeButton(R.string.send_logs_dialog_no, new AboutSendLogsNoListener(aboutActivity)).create();
                create.setOnDismissListener(new AboutDialogDismissListener(aboutActivity));
                create.show();
            }
            else if (AboutActivity.sendFeedback(aboutActivity, null)) {
                aboutActivity.markLaunched();
            }
        }
    }
}
