package com.velvador.photostudio.exceptions;

/**
 * The server answered successfully, but without the expected body.
 */
public class IllegalServerAnswer extends java.io.IOException {

    public IllegalServerAnswer() {
        super("Illegal server answer");
    }
}
