/*
 * Reports a share failure by holding the error and the share target string, both set once in the
 * constructor.
 */
package com.velvador.photostudio.events;

public class HackathonShareErrorEvent {
    public final Throwable error;
    public final String shareTarget;

    public HackathonShareErrorEvent(Throwable error, String shareTarget) {
        this.error = error;
        this.shareTarget = shareTarget;
    }
}
