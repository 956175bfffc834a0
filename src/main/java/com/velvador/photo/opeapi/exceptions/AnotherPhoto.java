/*
 * Image error that always carries the fixed code -1011, passed to the parent as a decimal string.
 */
package com.velvador.photo.opeapi.exceptions;

public class AnotherPhoto extends BadImage {

    public static final int ERROR_CODE = -1011;

    public AnotherPhoto(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

}
