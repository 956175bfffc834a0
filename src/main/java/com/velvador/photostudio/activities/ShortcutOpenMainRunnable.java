/*
 * Runs as the timeout for the feeling-lucky shortcut. When it fires, it opens the main screen and
 * closes the ShortcutActivity, but only while that activity is alive and its load job was still
 * pending.
 */
package com.velvador.photostudio.activities;

import com.velvador.stickers.utils.UtilsCommon;

public class ShortcutOpenMainRunnable implements Runnable {
    public final ShortcutActivity activity;

    public ShortcutOpenMainRunnable(final ShortcutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // cancelJob returns false once the load has completed or was never started, so in those
        // cases this runnable does nothing.
        if (!UtilsCommon.isFinishingOrDestroyed(activity) && activity.cancelJob()) {
            activity.openMainActivity();
            activity.finish();
        }
    }
}
