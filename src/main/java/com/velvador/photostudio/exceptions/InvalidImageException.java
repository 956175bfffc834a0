package com.velvador.photostudio.exceptions;

/**
 * The image can't be used for processing.
 */
public class InvalidImageException extends Exception {

    public InvalidImageException() {
        super("Invalid image");
    }
}
