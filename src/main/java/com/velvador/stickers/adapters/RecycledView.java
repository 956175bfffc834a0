package com.velvador.stickers.adapters;

/**
 * A view holder that releases its images and listeners when the adapter recycles it.
 */
public interface RecycledView {

    default void recycle() {
    }
}
