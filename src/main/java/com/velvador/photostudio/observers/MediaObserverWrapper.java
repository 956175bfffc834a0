package com.velvador.photostudio.observers;

import android.database.ContentObserver;

import com.velvador.stickers.utils.UtilsCommon;

/**
 * Wraps {@link ContentObserver} to handle media content monitoring.
 */
public class MediaObserverWrapper extends ContentObserverWrapper {

    /**
     * Binds the given observer to the media URI from UtilsCommon.
     */
    public MediaObserverWrapper(ContentObserver observer) {
        super(UtilsCommon.getMediaUri(), observer);
    }
}
