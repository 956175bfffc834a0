package com.velvador.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps the result screen's button above a snackbar. A screen that places the button itself
 * sets {@link #enabled} to false, and the button then stays where it was put.
 */
public class ResultFloatingActionButtonBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    public boolean enabled = true;

    public ResultFloatingActionButtonBehavior() {
    }

    public ResultFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        if (!enabled) return false;
        final float shift = Math.min(0f, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(shift);
        return true;
    }

    @Override
    public void onDependentViewRemoved(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        if (enabled) child.setTranslationY(0f);
    }
}
