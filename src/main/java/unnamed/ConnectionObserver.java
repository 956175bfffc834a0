package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The network is back: a feed whose last load failed is loaded again. */
public final class ConnectionObserver implements ConnectionLiveData.RestoreConnectionListener {
    public final FeedFragment fragment;

    public ConnectionObserver(FeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        if (UtilsCommon.isDead(fragment)) return;
        if (Boolean.FALSE.equals(fragment.loadSucceeded)) fragment.reloadFeed();
    }
}
