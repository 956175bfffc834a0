/*
 * Observes the render state of a draw share transition and updates the fragment. In progress shows
 * a processing text with the state's code. Success hides the lock, stores the saved video URI
 * string and notifies the render callback once. Failure shows an error and finishes the activity.
 * The switch compares enum ordinals, so the order of that enum's constants decides which branch
 * runs.
 */
package unnamed;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionFragment;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudiopro.R;

public final class ShareDrawStateObserver implements Observer {
    public final ShareDrawTransitionFragment fragment;
    public final ShareDrawTransitionActivity activity;

    public ShareDrawStateObserver(ShareDrawTransitionFragment fragment, ShareDrawTransitionActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object res) {
        ShareDrawTransitionFragment fragment = this.fragment;
        Activity activity = this.activity;
        StatedData result = (StatedData) res;
        // A null result is ignored, and ordinals other than 0, 1 and 2 fall through with no
        // action.
        if (result != null) {
            switch (result.getState().ordinal()) {
                case 1:
                    // In progress
                    String text = fragment.getString(R.string.result_draw_transition_processing, result.getCode());
                    fragment.progressText.setText(text);
                    break;
                case 0:
                    // Rendered
                    fragment.setLockVisible(false);
                    fragment.mSavedVideoUriString = (String) result.getValue();
                    if (fragment.renderCallback != null) {
                        fragment.renderCallback.onRendered(fragment.mSavedVideoUriString);
                        // Clearing the callback after it runs means a later success only updates
                        // the stored URI string and does not call it again.
                        fragment.renderCallback = null;
                    }
                    break;
                case 2:
                    // Failed
                    AppHelpers.showError(fragment.requireContext(), ResultDrawFragment.TAG, result.getError());
                    activity.finish();
                    break;
            }
        }
    }
}
