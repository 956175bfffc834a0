/*
 * Shows the add actions in their non-large form, but only while the activity is still present. Any
 * throwable is caught and its stack trace printed rather than passed up to the caller.
 */
package com.velvador.stickers.editor;

import android.app.Activity;

import com.velvador.stickers.utils.UtilsCommon;

public class ShowActionsRunnable implements Runnable {

    public final Popups popups;
    public final Activity activity;

    public ShowActionsRunnable(final Popups popups, final Activity activity) {
        this.popups = popups;
        this.activity = activity;
    }
    @Override
    public void run() {
        if (UtilsCommon.isActivityGone(activity))
            return;
        try {
            popups.showActions(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
