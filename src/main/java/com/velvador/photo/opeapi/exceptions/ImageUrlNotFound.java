/*
 * Image error with code -2; toString shows the inherited quoted uri prefix.
 */
package com.velvador.photo.opeapi.exceptions;

public class ImageUrlNotFound extends BadImage {

    public static final int ERROR_CODE = -2;

    public ImageUrlNotFound(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

}
