package unnamed;

import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;

import java.util.concurrent.BlockingQueue;

/** On the main thread: hands the known advertising id to every queued callback, once each. */
public final class IdfaNotifyTask implements Runnable {
    public final String idfa;

    public IdfaNotifyTask(String idfa) {
        this.idfa = idfa;
    }

    @Override
    public void run() {
        BlockingQueue<AnalyticsDeviceInfo.IdfaCallback> callbacks = AnalyticsDeviceInfo.idfaCallbacks;
        AnalyticsDeviceInfo.IdfaCallback callback;
        while ((callback = callbacks.poll()) != null) {
            callback.onIdfaReceived(idfa);
        }
    }
}
