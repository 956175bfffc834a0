/*
 * Radio button that keeps its own button drawable and paints it centered in the view.
 * setButtonDrawable stores the drawable without passing it to the base class. The hotspot and
 * state overrides keep it in step with touch position and checked or pressed state. onDraw gives
 * it its intrinsic size and centers it after the normal drawing.
 */
package com.velvador.photostudio.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A radio button that draws its button drawable in the center.
 */
public class CenteredRadioButton extends AppCompatRadioButton {
    /**
     * When null, nothing extra is drawn.
     */
    public Drawable buttonDrawable;

    public CenteredRadioButton(Context context) {
        super(context);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (buttonDrawable != null) {
            buttonDrawable.setHotspot(x, y);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            int d_h = buttonDrawable.getIntrinsicHeight();
            int d_w = buttonDrawable.getIntrinsicWidth();

            // Halving by shift; example: a width of 100 and d_w of 24 give left 38. A drawable
            // larger than the view gets a negative offset and spills evenly over both sides.
            int left = ((getWidth() - d_w) >> 1);
            int top = ((getHeight() - d_h) >> 1);

            buttonDrawable.setBounds(left, top, left + d_w, top + d_h);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // The base class is not called, so only onDraw here paints this drawable.
        buttonDrawable = d;
        if (d != null && d.isStateful()) {
            // The state is applied at once, so the first draw already shows the current checked
            // state.
            d.setState(getDrawableState());
        }
    }
}
