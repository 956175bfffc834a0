package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.activities.BlockedVersionActivity;

/** The blocked-version dialog was cancelled: the screen closes, as on its close button. */
public final class BlockedVersionCancelListener implements DialogInterface.OnCancelListener {
    public final BlockedVersionActivity activity;

    public BlockedVersionCancelListener(BlockedVersionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
