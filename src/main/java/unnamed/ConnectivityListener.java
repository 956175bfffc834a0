package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.ProfileHeaderFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** The network is back: the profile header is loaded again. */
public final class ConnectivityListener implements ConnectionLiveData.RestoreConnectionListener {
    public final ProfileHeaderFragment fragment;

    public ConnectivityListener(ProfileHeaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.loadProfile();
    }
}
