/*
 * Processor state event that adds no fields of its own. It inherits the session id and state data
 * from ProcessorStateBaseEvent, and receivers tell it apart by its type.
 */
package com.velvador.photostudio.events;

import com.velvador.photostudio.services.processing.ProcessorStateData;
import com.velvador.stickers.utils.UtilsCommon;

public class ProcessingVariantEvent
        extends ProcessorStateBaseEvent {
    static {
        UtilsCommon.getTag(ProcessingVariantEvent.class.getSimpleName());
    }

    public ProcessingVariantEvent(double sessionId, ProcessorStateData stateData) {
        super(sessionId, stateData);
    }
}
