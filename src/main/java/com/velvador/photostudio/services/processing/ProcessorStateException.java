/*
 * Abstract InterruptedException that carries the ProcessorState it was raised for, so a handler
 * can reach that state.
 */
package com.velvador.photostudio.services.processing;

public abstract class ProcessorStateException extends InterruptedException {

    public final ProcessorState processorState;

    public ProcessorStateException(ProcessorState processorState) {
        this.processorState = processorState;
    }
}
