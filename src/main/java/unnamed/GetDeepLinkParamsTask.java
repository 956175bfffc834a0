package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function0;

/**
 * Background part of the web tab's getDeeplinkParams action: the deep link saved for the tab,
 * removed once read when asked to (DeeplinkReader).
 */
public final class GetDeepLinkParamsTask implements Function0<String> {
    public final DeeplinkReader reader;

    public GetDeepLinkParamsTask(Context context, int tabId, boolean clear) {
        this.reader = new DeeplinkReader(context, tabId, clear);
    }

    @Override
    public String invoke() {
        return (String) reader.invoke();
    }
}
