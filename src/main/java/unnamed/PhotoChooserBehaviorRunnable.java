/*
 * Moves the photo chooser's app bar to its middle position when run. This happens only while the
 * activity is alive, the bar's behavior is a CustomBehavior resting in neither end position, and
 * mNoPermissions is false.
 */
package unnamed;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CustomBehavior;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class PhotoChooserBehaviorRunnable implements Runnable {
    public final NewPhotoChooserActivity photoChooserActivity;

    public PhotoChooserBehaviorRunnable(final NewPhotoChooserActivity photoChooserActivity) {
        this.photoChooserActivity = photoChooserActivity;
    }

    @Override
    public final void run() {
        final NewPhotoChooserActivity photoChooserActivity = this.photoChooserActivity;
        Objects.requireNonNull(photoChooserActivity);
        // Once the activity is finishing or destroyed, nothing is read from or done to its views.
        if (!UtilsCommon.isFinishingOrDestroyed(photoChooserActivity)) {
            // The behavior is read from the layout params at run time and may be any Behavior or
            // null. The instanceof check filters out both.
            final CoordinatorLayout.Behavior a = ((CoordinatorLayout.LayoutParams)photoChooserActivity.appBarLayout.getLayoutParams()).getBehavior();
            if (a instanceof CustomBehavior) {
                final CustomBehavior behavior = (CustomBehavior) a;
                // Move the panel to the middle only when it rests in neither end position
                if (!behavior.isExpanded() && !behavior.isCollapsed(photoChooserActivity.appBarLayout) && !photoChooserActivity.mNoPermissions) {
                    behavior.goMiddlePosition(photoChooserActivity.coordinatorLayout, photoChooserActivity.appBarLayout);
                }
            }
        }
    }
}
