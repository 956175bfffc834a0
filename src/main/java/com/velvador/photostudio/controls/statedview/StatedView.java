/*
 * Checkable views that also report checked changes to a listener, which receives the view and the
 * new value.
 */
package com.velvador.photostudio.controls.statedview;

import android.view.View;
import android.widget.Checkable;

public interface StatedView extends Checkable {

    public interface OnCheckedChangeListener {

        void onCheckedChange(View v, boolean isChecked);

    }

}
