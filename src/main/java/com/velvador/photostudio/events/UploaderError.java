/*
 * Upload error event that logs its throwable at error level as soon as it is constructed.
 * throwable must be non-null, because its toString is called.
 */
package com.velvador.photostudio.events;

import android.util.Log;

public class UploaderError
        extends BaseErrorEvent {

    public UploaderError(double sessionId, Throwable throwable) {
        super(sessionId, throwable);

        Log.e("UploaderError", throwable.toString(), throwable);
    }
}
