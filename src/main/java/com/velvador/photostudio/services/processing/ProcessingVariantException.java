/*
 * Variant of ProcessorStateException that only passes a restorable ProcessorState to its parent.
 */
package com.velvador.photostudio.services.processing;

public class ProcessingVariantException extends ProcessorStateException {
    public ProcessingVariantException(ProcessorState restorableState) {
        super(restorableState);
    }
}
