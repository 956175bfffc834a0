package com.velvador.photostudio.exceptions;

/**
 * No camera app can take a photo for the chooser.
 */
public class CameraAppNotFoundException extends Exception {

    public CameraAppNotFoundException() {
        super("Camera app not found");
    }
}
