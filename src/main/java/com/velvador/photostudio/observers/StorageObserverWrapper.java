/*
 * Reports whether external storage is available and, when it is not, registers the wrapped
 * observer on the shared storage LiveData until stopObserving removes it. The observing flag stops
 * the observer from being registered twice, and it lets stopObserving be called more than once.
 */
package com.velvador.photostudio.observers;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.livedata.StorageLiveData;

/**
 * Allows observing about external storage's state.
 */
public class StorageObserverWrapper {

    public final Observer<Boolean> observer;
    public boolean observing;

    public StorageObserverWrapper(Observer<Boolean> observer) {
        this.observer = observer;
    }

    public boolean checkStorage(Context context) {
        LiveData<Boolean> storageBroadcastReceiver = StorageLiveData.getInstance(context);

        Boolean storageState = storageBroadcastReceiver.getValue();
        // A null value means no state has been posted yet, and it counts as unavailable.
        if (storageState != null && storageState) {
            return true;
        }

        if (!observing) {
            observing = true;
            storageBroadcastReceiver.observeForever(observer);
        }

        return false;
    }

    public void stopObserving(Context context) {
        if (observing) {
            observing = false;

            StorageLiveData.getInstance(context).removeObserver(observer);
        }
    }
}
