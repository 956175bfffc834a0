package com.velvador.stickers.events;

import android.os.Bundle;

/**
 * A collage result was written: the request's extras, the result path and the collage frame
 * name it used (null for none).
 */
public class ResultEvent {
    public final Bundle extras;
    public final String path;
    public final String frame;

    public ResultEvent(Bundle extras, String path, String frame) {
        this.extras = extras;
        this.path = path;
        this.frame = frame;
    }
}
