/*
 * Image view implementing Checkable that adds the platform checked state to its drawable state, so
 * selectors in its image or background can show checked and unchecked looks. setChecked refreshes
 * the drawable state only on a real change, which rebuilds it through onCreateDrawableState.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Add check functionality for {@link ImageView}.
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {
    public static final int[] CHECKED_STATE_SET = new int[] { android.R.attr.state_checked };
    // Current checked state
    public boolean checked = false;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that a drawable whose look changed with the new state is repainted.
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that state_checked fits when it is merged in.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean value) {
        // Setting the same value does nothing, which avoids a needless drawable-state rebuild.
        if (value != checked) {
            checked = value;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
