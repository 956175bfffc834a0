/*
 * Exception for a bad key, with the string code "606" and fixed text.
 */
package com.velvador.photo.opeapi.exceptions;

public class BadKey extends OpeApiException {
    public static final String ERROR_CODE = "606";

    public BadKey() {
        super(ERROR_CODE, "Bad key");
    }
}
