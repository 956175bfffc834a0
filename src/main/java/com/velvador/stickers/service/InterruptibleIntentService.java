package com.velvador.stickers.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvador.stickers.utils.UtilsCommon;

/**
 * Runs start requests one at a time on a single background thread. An intent with the "INTERRUPT"
 * extra is never queued: it drops queued work, interrupts the running job and replaces the thread.
 */
public abstract class InterruptibleIntentService extends Service {
    /**
     * Volatile because onStart swaps looper and handler for new instances while the old worker
     * thread may still be running.
     */
    public volatile Looper looper;
    public volatile ServiceHandler handler;
    public String workerName;

    public InterruptibleIntentService(String name) {
        super();
        workerName = name;
    }

    // Handler that receives messages from the thread
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Runs the work on the worker thread of this handler
            onHandleIntent((Intent) msg.obj);

            //stop the service
            stopSelf(msg.arg1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The thread must be started before getLooper(), which blocks until the looper exists.
        HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        //stopping the looper
        looper.quit();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            UtilsCommon.prepareIntent(this, intent);
            // An interrupt request drops pending work and restarts the worker thread
            if (intent.hasExtra("INTERRUPT")) {
                // Order matters: queued messages are removed first so the old looper takes no more
                // work, then the running job is interrupted, then the old looper is quit.
                handler.removeCallbacksAndMessages(null);
                looper.getThread().interrupt();
                looper.quit();
                // A fresh thread is needed so later start requests still have a queue to land on.
                HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
                thread.start();

                looper = thread.getLooper();
                handler = new ServiceHandler(looper);
                stopSelf(startId);
                return;
            }
        }
        //for each start request, send a message to start a job and deliver the start id and intent
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;

        handler.sendMessage(msg);
    }

    /**
     * The service is starting, due to a call to startService
     * It invokes onStart
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.prepareIntent(this, intent);
        onStart(intent, startId);
        // Killed services are not restarted, so queued intents are lost rather than redelivered.
        return START_NOT_STICKY;
    }

    /**
     * This is where the code we want to run goes.
     */
    public abstract void onHandleIntent(Intent intent);
}
