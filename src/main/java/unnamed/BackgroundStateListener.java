/*
 * Reacts to background-state changes of one FirebaseApp: only when background is false does it
 * take the value from the app's k field via get and call c on it.
 */
package unnamed;

import com.google.firebase.FirebaseApp;

import java.util.Objects;

public final class BackgroundStateListener implements FirebaseApp.BackgroundStateChangeListener {

    public final FirebaseApp app;

    public BackgroundStateListener(FirebaseApp app) {
        this.app = app;
    }

    @Override
    public final void a(boolean background) {
        FirebaseApp app = this.app;
        // A null app fails here with NullPointerException, before the background flag is looked
        // at.
        Objects.requireNonNull(app);
        if (!background) {
            app.k.get().c();
        }
    }
}
