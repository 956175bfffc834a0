/*
 * Reacts to the Throwable passed to onResult. A null value is ignored. A non-null error is posted
 * as a ProcessingErrorEvent on the default EventBus, and then the activity is finished.
 */
package unnamed;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.events.ProcessingErrorEvent;
import com.velvador.photostudio.utils.KtUtils;

import org.greenrobot.eventbus.EventBus;

public final class ShareProcessingErrorCallback implements KtUtils.OnPostExecute<Throwable> {
    public final ShareActivity activity;

    public ShareProcessingErrorCallback(ShareActivity proxy) {
        activity = proxy;
    }

    @Override
    public final void onResult(Throwable o) {
        ShareActivity proxy = activity;
        Throwable error = o;

        if (error != null) {
            // A session id equal to -1 skips the post, but the activity still finishes.
            if (proxy.mInputSessionId != -1.0) {
                EventBus.getDefault().post(new ProcessingErrorEvent(proxy.mInputSessionId, error));
            }

            proxy.finish();
        }
    }
}
