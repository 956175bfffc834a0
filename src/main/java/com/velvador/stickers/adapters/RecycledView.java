package com.velvador.stickers.adapters;

/**
 * A view holder that releases its images and listeners when the adapter recycles it. Adapters
 * call {@link #recycle()}; holders implement whichever of the steps they need, each handing on to
 * the next: recycle, onRecycled, clearClickListener, clearListener, clearListeners.
 */
public interface RecycledView {

    default void recycle() {
        onRecycled();
    }

    default void onRecycled() {
        clearClickListener();
    }

    default void clearClickListener() {
        clearListener();
    }

    default void clearListener() {
        clearListeners();
    }

    default void clearListeners() {
    }
}
