package com.velvador.stickers.utils.toast;

/**
 * Kind of a toast: a plain message (shown short), an error or a tip (shown long).
 */
public enum ToastType {
    MESSAGE(true),
    ERROR(false),
    TIP(false);

    public final boolean isShort;

    ToastType(boolean isShort) {
        this.isShort = isShort;
    }
}
