package com.velvador.photostudio.exceptions;

/**
 * External storage is not mounted, so a file can't be written there.
 */
public class ExternalStorageAbsent extends java.io.IOException {

    public ExternalStorageAbsent() {
        super("External storage is absent");
    }
}
