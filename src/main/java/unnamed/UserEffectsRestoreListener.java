/*
 * Responds to a restored network connection in the user effects fragment by hiding any shown
 * snackbars and then reloading the fragment.
 */
package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.UserEffectsFragment;
import com.velvador.photostudio.utils.ErrorHandler;

public final class UserEffectsRestoreListener implements ConnectionLiveData.RestoreConnectionListener {

    public final UserEffectsFragment fragment;


    public UserEffectsRestoreListener(UserEffectsFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onConnectionRestored() {
        UserEffectsFragment f = fragment;

        ErrorHandler.hideSnackbars();

        f.reload();
    }
}
