package unnamed;

import com.velvador.photostudio.fragments.WebTabFragment;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.web.JsController;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The tab's saved deep link for the web page: passed to the page's callback as a JS string
 * (null when there is none).
 */
public final class HandleGetDeeplinkParamsAsyncCallback implements KtUtils.OnPostExecute<String> {
    public final WebTabFragment fragment;
    public final String callbackFunc;

    public HandleGetDeeplinkParamsAsyncCallback(WebTabFragment fragment, String callbackFunc) {
        this.fragment = fragment;
        this.callbackFunc = callbackFunc;
    }

    @Override
    public void onResult(String deeplink) {
        JsController jsController = fragment.getJsController();
        if (jsController == null) return;
        jsController.enqueueScript(String.format(Locale.US, "%s(%s)", callbackFunc,
                deeplink == null ? "null" : JSONObject.quote(deeplink)));
    }
}
