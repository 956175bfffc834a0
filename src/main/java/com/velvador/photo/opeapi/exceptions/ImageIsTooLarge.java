/*
 * Image error with code -6; toString shows the inherited quoted uri prefix.
 */
package com.velvador.photo.opeapi.exceptions;

public class ImageIsTooLarge extends BadImage {

    public static final int ERROR_CODE = -6;

    public ImageIsTooLarge(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

}
