/*
 * Shrinks a TextView's text to a fixed dip size once, just before a draw, when the text has
 * wrapped onto more than one line, then removes itself from the view tree observer.
 */
package com.velvador.photostudio.utils;

import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TextFitPreDrawListener implements ViewTreeObserver.OnPreDrawListener{

    public final TextView textView;
    public final int targetTextSize;
    public boolean textFitted;

    public TextFitPreDrawListener(TextView textView, int targetTextSize) {
        this.textView = textView;
        this.targetTextSize = targetTextSize;
        this.textFitted = false;
    }

    @Override
    public boolean onPreDraw() {
        if (textView.getLineCount() > 1 && !textFitted) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, targetTextSize);
            textFitted = true;

            try {
                final ViewTreeObserver observer = textView.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Returning true lets the current draw go ahead; a view whose text never wraps keeps this
        // listener registered.
        return true;
    }
}
