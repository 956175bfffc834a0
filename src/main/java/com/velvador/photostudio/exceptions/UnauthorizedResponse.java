package com.velvador.photostudio.exceptions;

import retrofit2.Response;

/**
 * The social server refused the user's token (HTTP 401).
 */
public class UnauthorizedResponse extends ErrorServerResponse {

    public UnauthorizedResponse(Response<?> response) {
        super(response);
    }
}
