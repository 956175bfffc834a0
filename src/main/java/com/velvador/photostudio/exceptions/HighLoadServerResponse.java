package com.velvador.photostudio.exceptions;

import retrofit2.Response;

/**
 * The server is under high load and can't serve the first page now.
 */
public class HighLoadServerResponse extends ErrorServerResponse {

    public HighLoadServerResponse(Response<?> response) {
        super(response);
    }

    public HighLoadServerResponse(String message) {
        super(message);
    }
}
