package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.ProfileInfoFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The network is back: the profile list is loaded again. */
public final class ConnectionRefreshObserver implements ConnectionLiveData.RestoreConnectionListener {
    public final ProfileInfoFragment fragment;

    public ConnectionRefreshObserver(ProfileInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.refreshLoader();
    }
}
