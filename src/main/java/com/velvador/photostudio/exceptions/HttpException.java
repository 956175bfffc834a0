package com.velvador.photostudio.exceptions;

import androidx.annotation.Nullable;

import retrofit2.Response;

/**
 * An HTTP request failed. code is the status (null when unknown), description its text, and suffix extra detail such as the page's own error text.
 */
public class HttpException extends java.io.IOException {

    @Nullable
    public final Integer code;
    @Nullable
    public final String description;
    @Nullable
    public final String suffix;

    public HttpException(@Nullable Integer code, @Nullable String description) {
        this(code, description, null);
    }

    public HttpException(@Nullable Integer code, @Nullable String description, @Nullable String suffix) {
        super(code + " " + description + (suffix == null ? "" : " " + suffix));
        this.code = code;
        this.description = description;
        this.suffix = suffix;
    }

    public HttpException(Response<?> response) {
        this(response.code(), response.message());
    }
}
