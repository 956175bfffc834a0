/*
 * Adds to BitmapDrawable only a DEFAULT_MODE constant, assigned 0 in a static initializer.
 */
package com.velvador.stickers.controls;

import android.graphics.drawable.BitmapDrawable;

public class CropBitmapDrawable extends BitmapDrawable {

    static {
        DEFAULT_MODE = 0;
    }

    public static final int DEFAULT_MODE;


}
