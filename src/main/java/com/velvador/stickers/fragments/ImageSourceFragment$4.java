package com.velvador.stickers.fragments;

/**
 * Scrolls the fragment's grid back to the first item. The list must already exist.
 */
public class ImageSourceFragment$4 implements Runnable {
    public final ImageSourceFragment fragment;

    public ImageSourceFragment$4(ImageSourceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.list.scrollToPosition(0);
    }
}
