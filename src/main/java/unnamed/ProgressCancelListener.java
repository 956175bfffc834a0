package unnamed;

import com.velvador.photostudio.activities.CompositionPostActivity;
import com.velvador.photostudio.fragments.ProgressDialogFragment;

/** The user cancelled the posting progress: the progress dialog is closed. */
public final class ProgressCancelListener implements ProgressDialogFragment.OnCancelListener {
    public final CompositionPostActivity activity;

    public ProgressCancelListener(CompositionPostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancelRequested() {
        activity.dismissProgress();
    }
}
