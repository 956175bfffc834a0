package com.velvador.photostudio.exceptions;

/**
 * None of the photos of a processing request reached the server.
 */
public class NoPhotoUploadedException extends Exception {

    public NoPhotoUploadedException() {
        super("No photo uploaded");
    }
}
