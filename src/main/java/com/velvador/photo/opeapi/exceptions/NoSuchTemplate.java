/*
 * Template error with code -1003 whose toString puts the quoted effectName in front of the
 * parent's text.
 */
package com.velvador.photo.opeapi.exceptions;

public class NoSuchTemplate extends OpeApiException {

    public static final int ERROR_CODE = -1003;

    /**
     * The constructor does not set this, so toString shows 'null' until a caller assigns it.
     */
    public String effectName;

    public NoSuchTemplate(String errorDescription) {
        super(Integer.toString(ERROR_CODE), errorDescription);
    }

    @Override
    public String toString() {
        return new StringBuilder().append('\'').append(effectName)
                .append("' effect ").append(super.toString()).toString();
    }
}
