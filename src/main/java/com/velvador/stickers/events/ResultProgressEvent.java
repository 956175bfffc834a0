package com.velvador.stickers.events;

import android.os.Bundle;

/**
 * Progress of a collage result, in percent, with the request's extras, an optional message and
 * the result path.
 */
public class ResultProgressEvent {
    public final Bundle extras;
    public final int percent;
    public final String message;
    public final String path;

    public ResultProgressEvent(Bundle extras, int percent, String message, String path) {
        this.extras = extras;
        this.percent = percent;
        this.message = message;
        this.path = path;
    }
}
