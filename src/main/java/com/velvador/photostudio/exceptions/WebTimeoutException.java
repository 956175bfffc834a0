package com.velvador.photostudio.exceptions;

/**
 * A web page did not finish loading in time.
 */
public class WebTimeoutException extends java.io.IOException {

    public WebTimeoutException() {
        super("Web page loading timeout");
    }
}
