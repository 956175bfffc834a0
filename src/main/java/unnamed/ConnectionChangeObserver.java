package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.WebTabFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The network is back: the web tab loads again. */
public final class ConnectionChangeObserver implements ConnectionLiveData.RestoreConnectionListener {
    public final WebTabFragment fragment;

    public ConnectionChangeObserver(WebTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.startLoadIfConnected();
    }
}
