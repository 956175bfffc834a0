package com.velvador.photostudio.exceptions;

/**
 * A result or source image file could not be opened or moved into place.
 */
public class CouldNotOpenImageException extends java.io.IOException {

    public CouldNotOpenImageException() {
        super("Could not open image");
    }
}
