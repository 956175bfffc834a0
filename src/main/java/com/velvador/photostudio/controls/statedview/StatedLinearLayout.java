/*
 * A LinearLayout that carries a checked flag and reports it, along with pressed and selected,
 * through its drawable state. Both setChecked and toggle end in one guarded update. The flag
 * changes, refreshDrawableState rebuilds the state through onCreateDrawableState, and only then is
 * the listener told, so the listener sees the new look already applied.
 */
package com.velvador.photostudio.controls.statedview;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StatedLinearLayout extends LinearLayout implements StatedView {

    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    public static final int[] SELECTED_STATE = {android.R.attr.state_selected};

    /**
     * Assigning this public field directly bypasses both the drawable refresh and the callback.
     */
    public boolean checked = false;
    public StatedView.OnCheckedChangeListener onCheckedChangeListener;

    public StatedLinearLayout(Context context) {
        super(context);
    }

    public StatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public StatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks the parent for three unused trailing slots, one for each state that might be merged
        // below, and each merge fills the next free slot.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        if (isPressed()) {
            mergeDrawableStates(drawableState, PRESSED_STATE);
        }
        if (isSelected()) {
            mergeDrawableStates(drawableState, SELECTED_STATE);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Passing the value already held does nothing: no redraw and no callback, even when toggle
        // and setChecked calls repeat.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChange(this, this.checked);
            }
        }
    }

    public void setOnCheckedChangeListener(StatedView.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

}
