package com.velvador.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that shows its content description as a hint on a long press.
 */
public class HintedFAB extends FloatingActionButton implements View.OnLongClickListener {

    public HintedFAB(Context context) {
        super(context);
        setOnLongClickListener(this);
    }

    public HintedFAB(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(this);
    }

    public HintedFAB(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        final CharSequence hint = getContentDescription();
        if (hint == null || hint.length() == 0) return false;
        Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
        return true;
    }
}
