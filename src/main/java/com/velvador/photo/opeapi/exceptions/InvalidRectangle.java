/*
 * Rectangle error with code -1001, extending the API exception directly rather than the image
 * error type.
 */
package com.velvador.photo.opeapi.exceptions;

public class InvalidRectangle extends OpeApiException {

    public static final int ERROR_CODE = -1001;

    public InvalidRectangle(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }
}
