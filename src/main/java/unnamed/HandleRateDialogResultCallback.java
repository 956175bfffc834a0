package unnamed;

import com.velvador.photostudio.fragments.RateUsDialogFragment;
import com.velvador.photostudio.fragments.WebTabFragment;

/** The web tab's rateApp action: each review state goes to the page's callback (ReviewStateJsCallback). */
public final class HandleRateDialogResultCallback implements RateUsDialogFragment.GoogleReviewStateCallback {
    public final ReviewStateJsCallback delegate;

    public HandleRateDialogResultCallback(WebTabFragment fragment, String callbackFunc) {
        this.delegate = new ReviewStateJsCallback(fragment, callbackFunc);
    }

    @Override
    public void onStateChanged(RateUsDialogFragment.GoogleReviewState state) {
        delegate.onStateChanged(state);
    }
}
