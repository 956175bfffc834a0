/*
 * Error event that adds nothing to BaseErrorEvent; receivers tell it apart by its type.
 */
package com.velvador.photostudio.events;

public class ShareErrorEvent
        extends BaseErrorEvent {

    public ShareErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId, throwable);
    }
}
