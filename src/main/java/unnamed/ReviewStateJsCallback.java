/*
 * Sends a review dialog state to the web page: it builds a script from the stored format prefix
 * combined with "(%d)" and the state's ordinal, and queues it on the fragment's JsController when
 * one exists.
 */
package unnamed;

import com.velvador.photostudio.fragments.RateUsDialogFragment;
import com.velvador.photostudio.fragments.WebTabFragment;
import com.velvador.photostudio.utils.web.JsController;

import java.util.Locale;

public final class ReviewStateJsCallback implements RateUsDialogFragment.GoogleReviewStateCallback {
    public final WebTabFragment fragment;
    public final String callbackFormat;

    public ReviewStateJsCallback(WebTabFragment fragment, String callbackFormat) {
        this.fragment = fragment;
        this.callbackFormat = callbackFormat;
    }


    @Override
    public void onStateChanged(RateUsDialogFragment.GoogleReviewState code) {
        String callbackFormat = this.callbackFormat;

        // Locale.US keeps the number in ASCII digits on any device locale, so ordinal 2 is written
        // as 2; a % inside callbackFormat is also read by String.format as a specifier.
        String script = String.format(Locale.US, StringUtils.concat(callbackFormat, "(%d)"), code.ordinal());
        JsController jsController = fragment.getJsController();

        // With no controller the script is dropped silently and never retried.
        if (jsController != null) {
            jsController.enqueueScript(script);
        }
    }
}
