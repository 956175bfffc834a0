package unnamed;

import android.app.Activity;

/** Holds the screen it helps, for code that needs the activity later. */
public final class ActivityHelper {
    public final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
