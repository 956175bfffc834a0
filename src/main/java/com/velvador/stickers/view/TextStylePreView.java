package com.velvador.stickers.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velvador.stickers.models.TextStyle;

/**
 * Shows a sample text in a TextStyle: the style's font and colour, over its background.
 */
public class TextStylePreView extends AppCompatTextView {
    private TextStyle textStyle;
    private final RectF textBounds = new RectF();
    private final TextPaint reusablePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public TextStylePreView(Context context) {
        super(context);
    }

    public TextStylePreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextStylePreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextStyle(TextStyle style) {
        textStyle = style;
        if (style != null) {
            style.stylize(this);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textStyle != null && getLayout() != null) {
            textBounds.set(getTotalPaddingLeft(), getTotalPaddingTop(),
                    getTotalPaddingLeft() + getLayout().getWidth(), getTotalPaddingTop() + getLayout().getHeight());
            reusablePaint.set(getPaint());
            textStyle.drawPreview(getContext(), canvas, getText().toString(), textBounds, reusablePaint);
        }
        super.onDraw(canvas);
    }
}
