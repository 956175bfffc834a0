package com.velvador.photostudio.exceptions;

import android.content.Context;

import com.velvador.photostudiopro.R;

/**
 * The device has no network connection; the message is the app's no-connection text.
 */
public class NoInternetException extends java.io.IOException {

    public NoInternetException(Context context) {
        super(context.getString(R.string.no_connection));
    }
}
