/*
 * When the connection comes back, hides snackbars through ErrorHandler and then calls
 * startConfigLoader on the stickers tab fragment.
 */
package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;

public final class StickersRestoreListener implements ConnectionLiveData.RestoreConnectionListener {
    public final SNDStickersTabFragment fragment;

    public StickersRestoreListener(SNDStickersTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionRestored() {
        SNDStickersTabFragment $this = fragment;

        // Snackbars are hidden before the loader starts, in that fixed order.
        ErrorHandler.hideSnackbars();

        $this.startConfigLoader();
    }
}
