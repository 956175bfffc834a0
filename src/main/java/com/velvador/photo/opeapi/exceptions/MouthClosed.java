/*
 * Image error with code -1010; toString shows the inherited quoted uri prefix.
 */
package com.velvador.photo.opeapi.exceptions;

public class MouthClosed extends BadImage {

    public static final int ERROR_CODE = -1010;

    public MouthClosed(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

}
