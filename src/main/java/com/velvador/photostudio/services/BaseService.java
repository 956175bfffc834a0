/*
 * Plain-service counterpart of the intent-service base: each start command goes through the common
 * service hook first, and removing the app's task stops the service.
 */
package com.velvador.photostudio.services;

import android.app.Service;
import android.content.Intent;

import com.velvador.stickers.utils.UtilsCommon;

public abstract class BaseService extends Service {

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
