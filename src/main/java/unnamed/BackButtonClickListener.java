package unnamed;

import android.app.Dialog;
import android.view.View;

import com.velvador.photostudio.fragments.ResultWebProcessingFragment;

/** Toolbar back button of the dialog: cancels it, so its callback learns of the cancel. */
public final class BackButtonClickListener implements View.OnClickListener {
    public final ResultWebProcessingFragment fragment;

    public BackButtonClickListener(ResultWebProcessingFragment fragment) {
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
