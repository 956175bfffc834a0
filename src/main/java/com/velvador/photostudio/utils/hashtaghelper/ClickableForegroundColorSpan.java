package com.velvador.photostudio.utils.hashtaghelper;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A coloured, clickable span over a hashtag or a mention. A click hands the spanned text (without
 * its leading '#' or '@') to the listener.
 */
public class ClickableForegroundColorSpan extends ClickableSpan {

    public interface OnSpanClickListener {
        void onSpanClick(String text);
    }

    public final int color;
    public final OnSpanClickListener listener;

    public ClickableForegroundColorSpan(int color, OnSpanClickListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (listener == null || !(widget instanceof TextView)) return;
        CharSequence text = ((TextView) widget).getText();
        if (!(text instanceof Spanned)) return;
        Spanned spanned = (Spanned) text;
        int start = spanned.getSpanStart(this);
        int end = spanned.getSpanEnd(this);
        if (start < 0 || end <= start) return;
        String tag = spanned.subSequence(start, end).toString();
        if (tag.startsWith("#") || tag.startsWith("@")) tag = tag.substring(1);
        listener.onSpanClick(tag);
    }
}
