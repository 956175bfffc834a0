/*
 * Base intent service that passes each start command to the common service hook before the normal
 * IntentService handling runs, and stops itself when the app's task is removed.
 */
package com.velvador.photostudio.services;

import android.app.IntentService;
import android.content.Intent;

import com.velvador.stickers.utils.UtilsCommon;

public abstract class BaseIntentService extends IntentService {

    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UtilsCommon.onServiceStartCommand(this, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
