package com.velvador.stickers.utils.toast;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Builds toasts by kind: tips and errors stay long on screen, plain messages short.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static int getDuration(ToastType type) {
        return type == null || type.isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
    }

    public static ToastCompat makeToast(Context context, CharSequence text, ToastType type) {
        return ToastCompat.makeText(context, text, getDuration(type));
    }

    public static ToastCompat makeText(Context context, @StringRes int resId, ToastType type) {
        return makeToast(context, context.getString(resId), type);
    }
}
