/*
 * Feeds recent photo data into the web fragment: each change toggles the divider, replaces the
 * recent list, updates the overlay placeholder, marks recentReady and tries the adapter swap. A
 * delayed runnable then replays the scroll listener so the overlay follows the new layout.
 */
package com.velvador.photostudio.fragments;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.models.RecentData;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

class PhotoChooserWebRecentObserver implements Observer<List<RecentData>> {

    final PhotoChooserWebFragment fragment;

    PhotoChooserWebRecentObserver(PhotoChooserWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<RecentData> data) {
        fragment.dividerAdapter.setVisible(!UtilsCommon.isEmptyList(data));

        fragment.recentAdapter.diffSetter.setData(data);

        if (fragment.overlayListener != null) {
            fragment.overlayListener.update();
        }

        fragment.layoutManager.onItemsUpdated(fragment.recyclerView, 0, 1);
        fragment.recyclerView.postDelayed(new PhotoChooserWebRecentObserverRunnable(this), 100);
        fragment.recentReady = true;
        fragment.swapAdapterIfReady();
    }
}
