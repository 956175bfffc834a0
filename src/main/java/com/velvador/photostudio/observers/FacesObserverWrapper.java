package com.velvador.photostudio.observers;

import android.database.ContentObserver;

import com.velvador.photostudio.db.FacesSource;

/**
 * Wraps {@link ContentObserver} to handle faces content monitoring.
 */
public class FacesObserverWrapper extends ContentObserverWrapper {

    /**
     * Binds the given observer to the faces URI from FacesSource.
     */
    public FacesObserverWrapper(ContentObserver observer) {
        super(FacesSource.faceUri, observer);
    }
}
