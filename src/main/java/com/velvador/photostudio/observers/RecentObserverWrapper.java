package com.velvador.photostudio.observers;

import android.database.ContentObserver;

import com.velvador.photostudio.db.RecentImageSource;

/**
 * Wraps {@link ContentObserver} to handle recent content monitoring.
 */
public class RecentObserverWrapper extends ContentObserverWrapper {

    /**
     * Binds the given observer to the recent images URI from RecentImageSource.
     */
    public RecentObserverWrapper(ContentObserver observer) {
        super(RecentImageSource.recentUri, observer);
    }
}
