/*
 * Base for image errors, with -1002 as the default code; subclasses pass their own codes through
 * the two-argument constructor, and toString puts the quoted uri field in front of the parent's
 * text.
 */
package com.velvador.photo.opeapi.exceptions;

public class BadImage extends OpeApiException {

    public static final int ERROR_CODE = -1002;

    /**
     * No constructor sets this, so toString prints 'null' until a caller assigns it.
     */
    public String uri;

    public BadImage(String errorCode, String errorDescription) {
        super(errorCode, errorDescription);
    }

    public BadImage(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

    @Override
    public String toString() {
        return new StringBuilder().append('\'').append(uri).append("' ").append(super.toString()).toString();
    }
}
