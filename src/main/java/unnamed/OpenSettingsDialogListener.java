package unnamed;

import android.content.DialogInterface;

/** Positive button of the never-ask dialog: opens the app settings as the snackbar action does. */
public final class OpenSettingsDialogListener implements DialogInterface.OnClickListener {
    public final OpenSettingsListener listener;

    public OpenSettingsDialogListener(OpenSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onClick(null);
    }
}
