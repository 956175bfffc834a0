/*
 * Base for error events: adds a Throwable, set once in the constructor, to the session id kept by
 * BaseEvent.
 */
package com.velvador.photostudio.events;

public class BaseErrorEvent extends BaseEvent {

    public final Throwable error;

    public BaseErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId);
        error = throwable;
    }
}
