package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/** Registers the observer on the main thread, where observeForever must be called. */
public final class TabsObserverTask<T> implements Runnable {
    public final LiveData<T> liveData;
    public final Observer<T> observer;

    public TabsObserverTask(LiveData<T> liveData, Observer<T> observer) {
        this.liveData = liveData;
        this.observer = observer;
    }

    @Override
    public void run() {
        liveData.observeForever(observer);
    }
}
