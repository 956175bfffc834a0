/*
 * Root of the session-scoped events: each holds a final session id given at construction.
 */
package com.velvador.photostudio.events;

abstract public class BaseEvent {

    public final double sessionId;

    public BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns a value from Math.random, which lies from 0 inclusive up to but not including 1.
     */
    public static double nextRandom() {
        double rnd;
        do {
            rnd = Math.random();
        } while (rnd == -1);
        return rnd;
    }
}
