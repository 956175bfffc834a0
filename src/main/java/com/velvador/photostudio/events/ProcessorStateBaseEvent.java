/*
 * Base for events that carry a ProcessorStateData object together with a session id; both are set
 * once at construction.
 */
package com.velvador.photostudio.events;

import com.velvador.photostudio.services.processing.ProcessorStateData;

public class ProcessorStateBaseEvent extends BaseEvent {

    public final ProcessorStateData stateData;

    public ProcessorStateBaseEvent(double sessionId, ProcessorStateData stateData) {
        super(sessionId);
        this.stateData = stateData;
    }
}
