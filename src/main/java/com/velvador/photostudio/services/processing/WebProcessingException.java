/*
 * Concrete ProcessorStateException that adds nothing beyond carrying the ProcessorState.
 */
package com.velvador.photostudio.services.processing;

public class WebProcessingException extends ProcessorStateException {
    public WebProcessingException(ProcessorState processorState) {
        super(processorState);
    }
}
