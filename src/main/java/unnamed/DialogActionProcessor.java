package unnamed;

import android.net.Uri;

import com.velvador.photostudio.fragments.WebBannerDialogFragment;
import com.velvador.photostudio.utils.web.WebActionUriParser;

/**
 * Actions of a web banner dialog that the url processor did not take: "close" closes the dialog;
 * any other action is handed to the dialog as the banner's action.
 */
public final class DialogActionProcessor implements WebActionUriParser.ActionProcessor {
    public final WebBannerDialogFragment.DialogWebViewClient client;

    public DialogActionProcessor(WebBannerDialogFragment.DialogWebViewClient client) {
        this.client = client;
    }

    @Override
    public boolean process(String action, Uri uri) {
        if ("close".equals(action)) {
            client.getCallbackListener().onDismissRequested();
        } else {
            client.getCallbackListener().onActionRequested();
        }
        return true;
    }
}
