/*
 * Scrolls the fragment's grid back to the first item; the grid exists only once onCreateView has
 * run.
 */
package com.velvador.stickers.fragments;

public class ScrollToTopRunnable implements Runnable {
    public final ImageSourceFragment fragment;

    public ScrollToTopRunnable(ImageSourceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.list.scrollToPosition(0);
    }
}
