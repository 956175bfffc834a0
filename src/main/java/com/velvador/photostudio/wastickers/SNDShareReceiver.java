/*
 * Logs a share after the user picks a target app, recording the chosen app's package and the
 * sticker combo id taken from the intent extras. Any failure is printed and swallowed, so a
 * malformed broadcast cannot crash the receiver.
 */
package com.velvador.photostudio.wastickers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

public class SNDShareReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try {
            String packageId = null;
            ComponentName[] chosenComponent = new ComponentName[1];
            // The system chooser sets this extra on its callback intent. If it is missing,
            // getPackageName throws, the catch below handles it, and nothing is logged.
            chosenComponent[0] = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            packageId = chosenComponent[0].getPackageName();
            // -1 is logged when the intent carries no combo_id extra.
            final int id = intent.getIntExtra("combo_id", -1);
            AnalyticsEvent.logStickerShared(context, id, packageId);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
