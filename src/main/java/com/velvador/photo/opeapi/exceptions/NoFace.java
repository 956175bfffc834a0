/*
 * No-face error with code -1000; the no-argument constructor supplies the description "No face".
 */
package com.velvador.photo.opeapi.exceptions;

public class NoFace extends OpeApiException {

    public static final int ERROR_CODE = -1000;

    public NoFace() {
        this("No face");
    }

    public NoFace(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }
}
