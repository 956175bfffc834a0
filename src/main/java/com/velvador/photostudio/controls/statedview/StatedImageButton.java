/*
 * An AppCompat image button that holds a checked flag and exposes it to drawables as
 * state_checked. setChecked stores a changed value and triggers refreshDrawableState, which makes
 * onCreateDrawableState merge the checked state, and then notifies the listener. toggle flips the
 * flag through the same path.
 */
package com.velvador.photostudio.controls.statedview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

public class StatedImageButton extends AppCompatImageButton implements StatedView {

    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    public boolean checked = false;
    public OnCheckedChangeListener onCheckedChangeListener;

    public StatedImageButton(Context context) {
        super(context);
    }

    public StatedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots are reserved, although only the checked state is merged here.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (isChecked()) {
            ImageButton.mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged values return early, so the listener fires only on a real change and only
        // after the drawable state has been rebuilt.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChange(this, this.checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
