package com.velvador.stickers.events;

import android.os.Bundle;

/**
 * Making a collage result failed: the request's extras and the error.
 */
public class ResultErrorEvent {
    public final Bundle extras;
    public final Throwable error;

    public ResultErrorEvent(Bundle extras, Throwable error) {
        this.extras = extras;
        this.error = error;
    }
}
