/*
 * Reacts to a restored network connection for a composition comment fragment by hiding any shown
 * snackbars and then reloading that fragment's comments.
 */
package unnamed;

import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.fragments.CompositionCommentFragment;
import com.velvador.photostudio.utils.ErrorHandler;

final public class CompositionCommentRestoreListener implements ConnectionLiveData.RestoreConnectionListener {

    public final CompositionCommentFragment fragment;

    public CompositionCommentRestoreListener(CompositionCommentFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onConnectionRestored() {
        CompositionCommentFragment f = fragment;

        ErrorHandler.hideSnackbars();

        // Reloads with the flag set to false. The listener keeps no state of its own, so each
        // restore triggers one reload.
        f.reloadComments(false);
    }
}
