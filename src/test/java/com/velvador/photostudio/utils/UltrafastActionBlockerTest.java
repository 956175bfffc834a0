package com.velvador.photostudio.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A double tap must not open a chosen photo or effect twice. */
public class UltrafastActionBlockerTest {

    @Test
    public void onlyOneActionPassesWithinThreeTenthsOfASecond() {
        UltrafastActionBlocker blocker = new UltrafastActionBlocker();
        assertTrue(blocker.tryAcquire());
        assertFalse(blocker.tryAcquire());
        blocker.lastActionTime = System.currentTimeMillis() - 301;
        assertTrue(blocker.tryAcquire());
        blocker.lastActionTime = 0;
        blocker.blocked = true;
        assertFalse(blocker.tryAcquire());
    }
}
