/*
 * Pairs a view with a gravity and moves the view's pivot to the corner that gravity names.
 */
package com.velvador.photostudio.controls;

import android.view.Gravity;
import android.view.View;

public class CollapsingView {
    public final View view;
    public final int gravity;

    public CollapsingView(View view, int gravity) {
        this.view = view;
        this.gravity = gravity;
    }

    public void updatePivot() {
        // Example: LEFT|BOTTOM gives a pivot of (0, height), and TOP|RIGHT gives (width, 0). The
        // size is read now, so it should be called after layout.
        view.setPivotX((gravity & Gravity.LEFT) == Gravity.LEFT ? 0 : view.getWidth());
        view.setPivotY((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? view.getHeight() : 0);
    }
}
