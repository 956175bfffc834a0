package com.velvador.photostudio.exceptions;

import androidx.annotation.Nullable;

import retrofit2.Response;

/**
 * The social server answered with an error status. code is null when no response is known.
 */
public class ErrorServerResponse extends java.io.IOException {

    @Nullable
    public final Integer code;

    public ErrorServerResponse(Response<?> response) {
        super(response.code() + " " + response.message());
        this.code = response.code();
    }

    public ErrorServerResponse(String message) {
        super(message);
        this.code = null;
    }
}
