/*
 * When the add actions are visible, hides them and then fires a long click on the plus button;
 * otherwise does nothing.
 */
package com.velvador.stickers.editor;

public class HideThenLongPressRunnable implements Runnable {

    public final Popups popups;

    public HideThenLongPressRunnable(Popups plusControlHelper) {
        this.popups = plusControlHelper;
    }

    @Override
    public void run() {
        if (popups.areActionsVisible()) {
            popups.hideActions();
            popups.plusControl.performLongClick();
        }
    }
}
