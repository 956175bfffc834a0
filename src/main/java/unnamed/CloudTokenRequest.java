package unnamed;

import android.content.Context;

import com.velvador.photostudio.utils.Utils;

/**
 * One request for the cloud messaging token (Utils.fetchFcmToken): the context the answer is
 * stored with, and the caller's callback, null when nobody waits for the answer.
 */
public final class CloudTokenRequest implements Utils.CloudMessagingTokenCallbackInner {
    public final Context context;
    public final Utils.CloudMessagingTokenCallback callback;

    public CloudTokenRequest(Context context, Utils.CloudMessagingTokenCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
