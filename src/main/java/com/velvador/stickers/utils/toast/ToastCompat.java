package com.velvador.stickers.utils.toast;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * A Toast wrapper whose show() survives the window token errors some Android releases throw when
 * the toast's window is gone before it is shown.
 */
public class ToastCompat {
    public final Toast toast;

    public ToastCompat(Toast toast) {
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    public static ToastCompat makeText(Context context, @StringRes int resId, int duration) {
        return new ToastCompat(Toast.makeText(context, resId, duration));
    }

    public void show() {
        try {
            toast.show();
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        toast.cancel();
    }

    public View getView() {
        return toast.getView();
    }

    public void setView(View view) {
        toast.setView(view);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    /** Places the toast: gravity and offsets in pixels from the edges that gravity names. */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
