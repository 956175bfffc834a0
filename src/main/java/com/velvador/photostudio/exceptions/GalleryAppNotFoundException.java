package com.velvador.photostudio.exceptions;

/**
 * No gallery app can pick a photo for the chooser.
 */
public class GalleryAppNotFoundException extends Exception {

    public GalleryAppNotFoundException() {
        super("Gallery app not found");
    }
}
