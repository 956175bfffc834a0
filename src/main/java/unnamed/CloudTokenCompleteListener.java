/*
 * Completion listener for a messaging token task that saves the token and reports it. On failure
 * it logs the error and reports the exception to analytics. If a sync callback is waiting, it also
 * saves a null token and releases that callback's latch. On success it saves the token when it
 * differs from the last stored one. It then either hands the token to a waiting sync callback and
 * releases the latch, or, with no callback, logs token info only if the token changed.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velvador.photostudio.services.CloudMessaging;
import com.velvador.photostudio.utils.NotificationUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;

import java.util.Objects;

public final class CloudTokenCompleteListener implements OnCompleteListener {
    public final Utils.CloudMessagingTokenCallbackInner callback;

    public CloudTokenCompleteListener(Utils.CloudMessagingTokenCallbackInner cloudMessagingTokenCallbackInner) {
        this.callback = cloudMessagingTokenCallbackInner;
    }

    @Override
    public final void onComplete(Task task) {
        Utils.CloudMessagingTokenCallbackInner cloudMessagingTokenCallbackInner = this.callback;
        if (!task.isSuccessful()) {
            Log.w(CloudMessaging.logTag, "getInstanceId failed", task.getException());
            Exception exception = task.getException();
            // The inner callback is assumed to be a CloudTokenRequest; any other implementation
            // fails with a ClassCastException here.
            CloudTokenRequest cloudMessagingTokenCallbackInner2 = (CloudTokenRequest) cloudMessagingTokenCallbackInner;
            Objects.requireNonNull(cloudMessagingTokenCallbackInner2);
            Log.w(Utils.TAG, "getInstanceId failed", exception);
            AnalyticsUtils.reportException(exception, cloudMessagingTokenCallbackInner2.context);
            Utils.CloudMessagingTokenCallback cloudMessagingTokenCallback = cloudMessagingTokenCallbackInner2.callback;
            if (cloudMessagingTokenCallback != null) {
                SyncTokenCallback syncCallback = (SyncTokenCallback) cloudMessagingTokenCallback;
                // Saving null still counts the latch down, so a thread blocked on it wakes up even
                // when no token was obtained.
                Utils.saveCloudMessagingToken(syncCallback.context, (String) null, false, AnalyticsEvent.CloudMessagingTokenFrom.Sync);
                syncCallback.latch.countDown();
                return;
            }
            return;
        }
        String token = (String) task.getResult();
        CloudTokenRequest inner = (CloudTokenRequest) cloudMessagingTokenCallbackInner;
        // TextUtils.equals treats two nulls as equal, so a null result with no stored token does
        // not count as a change.
        boolean changed = !TextUtils.equals(token, Utils.getLastFcmToken(inner.context));
        if (changed) {
            Utils.saveFcmToken(inner.context, token);
        }
        // In the sync path the token is saved and the latch released whether or not it changed;
        // the Flow analytics event below runs only when there is no callback.
        if (inner.callback != null) {
            SyncTokenCallback syncCallback = (SyncTokenCallback) inner.callback;
            Utils.saveCloudMessagingToken(syncCallback.context, token, false, AnalyticsEvent.CloudMessagingTokenFrom.Sync);
            syncCallback.latch.countDown();
        } else if (changed) {
            Context context = inner.context;
            AnalyticsEvent.logTokenInfo(context, token, true, AnalyticsEvent.CloudMessagingTokenFrom.Flow, new NotificationUtils.NotificationStatus(context).toJson());
        }
    }
}
