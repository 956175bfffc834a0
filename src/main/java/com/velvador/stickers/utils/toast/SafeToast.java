package com.velvador.stickers.utils.toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A toast that shows a custom view; callers position it through {@link #toast}.
 */
public class SafeToast {
    public final Toast toast;

    private SafeToast(Toast toast) {
        this.toast = toast;
    }

    public static SafeToast make(Context context, View view) {
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        return new SafeToast(toast);
    }
}
