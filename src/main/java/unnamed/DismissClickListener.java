package unnamed;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/** Cancel button of a dialog fragment: closes the dialog. */
public final class DismissClickListener implements View.OnClickListener {
    public final DialogFragment fragment;

    public DismissClickListener(DialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dismissAllowingStateLoss();
    }
}
