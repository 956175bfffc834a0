/*
 * Processor state event that adds nothing to ProcessorStateBaseEvent. It reuses the session id and
 * state data and differs only in type for receivers.
 */
package com.velvador.photostudio.events;

import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.stickers.utils.UtilsCommon;

public class WebProcessingEvent extends ProcessorStateBaseEvent {

    static {
        UtilsCommon.getTag(WebProcessingEvent.class.getSimpleName());
    }

    public WebProcessingEvent(double sessionId, ProcessorStateData stateData) {
        super(sessionId, stateData);
    }
}
