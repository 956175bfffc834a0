package unnamed;

import android.content.Context;

import com.velvador.photostudio.utils.Utils;

import java.util.concurrent.CountDownLatch;

/**
 * The config sync waits for the cloud messaging token: the answer is saved with this context and
 * the latch is released (CloudTokenCompleteListener).
 */
public final class SyncTokenCallback implements Utils.CloudMessagingTokenCallback {
    public final Context context;
    public final CountDownLatch latch;

    public SyncTokenCallback(Context context, CountDownLatch latch) {
        this.context = context;
        this.latch = latch;
    }
}
