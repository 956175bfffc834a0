package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.velvador.photostudio.fragments.ConfigAlertDialogFragment;

/**
 * OK button of a custom-styled config alert (a plain view, not a dialog button): does what the
 * dialog's positive button does, then closes the dialog.
 */
public final class PositiveClickListener implements View.OnClickListener {
    public final ConfigAlertDialogFragment fragment;

    public PositiveClickListener(ConfigAlertDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = fragment.getDialog();
        fragment.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        fragment.dismissAllowingStateLoss();
    }
}
