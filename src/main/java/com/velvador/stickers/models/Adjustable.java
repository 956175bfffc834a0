package com.velvador.stickers.models;

/**
 * Something whose look can be tuned by one value (e.g. the brightness of a colour background).
 * {@code Float.MIN_VALUE} restores the original.
 */
public interface Adjustable {
    void setValue(float value);
}
