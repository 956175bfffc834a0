/*
 * When run, reads the ConstructorActivity's toggle state and writes back its negation; nothing
 * happens if UtilsCommon reports the activity unavailable.
 */
package unnamed;

import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.stickers.utils.UtilsCommon;

public final class ConstructorToggleRunnable implements Runnable {
    public final ConstructorActivity activity;

    public ConstructorToggleRunnable(ConstructorActivity constructorActivity) {
        this.activity = constructorActivity;
    }

    @Override
    public final void run() {
        ConstructorActivity constructorActivity = this.activity;
        if (!UtilsCommon.isActivityUnavailable(constructorActivity)) {
            // Running the task twice restores the original state.
            constructorActivity.setToggleEnabled(!constructorActivity.isToggleEnabled());
        }
    }
}
