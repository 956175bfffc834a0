/*
 * Base receiver that passes each delivered intent, and each intent given to peekService, to
 * UtilsCommon.checkIntent before doing anything else.
 */
package com.velvador.photostudio.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velvador.stickers.utils.UtilsCommon;

public class BaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UtilsCommon.checkIntent(context, intent);
    }


    @Override
    public IBinder peekService(Context myContext, Intent service) {
        UtilsCommon.checkIntent(myContext, service);
        // After the check, the platform's normal peekService lookup runs unchanged.
        return super.peekService(myContext, service);
    }
}
