package unnamed;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/** Toolbar back button of the dialog: cancels it, so its callback learns of the cancel. */
public final class BackClickListener implements View.OnClickListener {
    public final DialogFragment fragment;

    public BackClickListener(DialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            dialog.cancel();
        } else {
            fragment.dismissAllowingStateLoss();
        }
    }
}
