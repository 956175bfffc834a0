/*
 * Replays the fragment's scroll listener with zero deltas, so the overlay position, the caption
 * and the paging check are recomputed after recent data changes; it does nothing once the fragment
 * is detached.
 */
package com.velvador.photostudio.fragments;

import com.velvador.stickers.utils.UtilsCommon;

class PhotoChooserWebRecentObserverRunnable implements Runnable {
    private final PhotoChooserWebRecentObserver outer;

    PhotoChooserWebRecentObserverRunnable(PhotoChooserWebRecentObserver outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentDetached(outer.fragment)) return;
        outer.fragment.scrollListener.onScrolled(outer.fragment.recyclerView, 0,0);
    }
}
