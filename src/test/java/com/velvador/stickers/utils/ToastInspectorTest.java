package com.velvador.stickers.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The same toast is not shown again while the previous one is still on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastInspectorTest {

    private static final long MS = 1_000_000L;

    @Test
    public void repeatIsHeldBackUntilTheToastHasGone() {
        Utils.ToastInspector inspector = new Utils.ToastInspector();
        assertTrue(inspector.shouldShow(7, "saved", true));
        assertFalse(inspector.shouldShow(7, "saved", true));
        assertFalse(inspector.shouldShow(-1, null, true));
        assertTrue(inspector.shouldShow(8, "failed", false));
        // A long toast stays two seconds.
        inspector.lastShownNanos -= 1500 * MS;
        assertFalse(inspector.shouldShow(8, "failed", false));
        inspector.lastShownNanos -= 2100 * MS;
        assertTrue(inspector.shouldShow(8, "failed", true));
        // A short one stays one second.
        inspector.lastShownNanos -= 1100 * MS;
        assertTrue(inspector.shouldShow(8, "failed", true));
    }
}
