package unnamed;

import com.velvador.photostudio.fragments.RateUsDialogFragment;
import com.velvador.photostudio.fragments.WebTabFragment$WebTabWebViewClient$1;
import com.velvador.photostudio.utils.web.JsController;

import java.util.Locale;

public final class ReviewStateJsCallback implements RateUsDialogFragment.GoogleReviewStateCallback {
    public final WebTabFragment$WebTabWebViewClient$1 webClient;
    public final String callbackFormat;

    public ReviewStateJsCallback(WebTabFragment$WebTabWebViewClient$1 webClient, String callbackFormat) {
        this.webClient = webClient;
        this.callbackFormat = callbackFormat;
    }


    @Override
    public void onReviewState(RateUsDialogFragment.GoogleReviewState code) {
        WebTabFragment$WebTabWebViewClient$1 webClient = this.webClient;
        String callbackFormat = this.callbackFormat;

        // Appends the state's ordinal in parentheses to the callback name; ordinal 2 gives
        // "name(2)". Reordering GoogleReviewState changes the numbers the page receives.
        String script = String.format(Locale.US, StringUtils.concat(callbackFormat, "(%d)"), code.ordinal());
        JsController jsController = webClient.this$1.this$0.jsController;

        // With no JsController the state is dropped, not kept for later.
        if (jsController != null) {
            jsController.enqueueScript(script);
        }
    }
}
