/*
 * Click handler that shows the multi-move tutorial as a full-width popup over the chooser's
 * coordinator layout. It builds the tutorial view and the popup. It shows the popup at once if the
 * activity is attached to a window, and otherwise queues it in the activity's pending runnables. A
 * click on the tutorial view dismisses it, and the fragment stores the popup along with a dismiss
 * listener.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable;
import com.velvador.photostudio.fragments.PhotoMultiListFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class MultiMoveTutorialClickListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;
    public final PhotoMultiListFragment fragment;

    public MultiMoveTutorialClickListener(PhotoMultiListFragment photoMultiListFragment, NewPhotoChooserActivity newPhotoChooserActivity) {
        this.fragment = photoMultiListFragment;
        this.activity = newPhotoChooserActivity;
    }

    @Override
    public final void onClick(View view) {
        PhotoMultiListFragment photoMultiListFragment = this.fragment;
        NewPhotoChooserActivity newPhotoChooserActivity = this.activity;
        Objects.requireNonNull(photoMultiListFragment);
        // A dead fragment gets nothing, so no popup is built for a screen that is gone.
        if (!UtilsCommon.isDead(photoMultiListFragment)) {
            View coordinatorLayout = newPhotoChooserActivity.coordinatorLayout;
            PhotoChooserMultiMoveTutorialLayout photoChooserMultiMoveTutorialLayout = new PhotoChooserMultiMoveTutorialLayout(newPhotoChooserActivity, coordinatorLayout);
            // Width -1 is MATCH_PARENT, height copies the coordinator layout's current height, and
            // true makes the popup focusable.
            PopupWindow popupWindow = new PopupWindow((View) photoChooserMultiMoveTutorialLayout, -1, coordinatorLayout.getHeight(), true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            ShowPopupRunnable showPopupRunnable = new ShowPopupRunnable(popupWindow, photoChooserMultiMoveTutorialLayout, (View) coordinatorLayout, "photo_chooser_multi_move_tutorial", false);
            if (newPhotoChooserActivity.getAttachedToWindow()) {
                showPopupRunnable.run();
            } else {
                // Removing before adding leaves one queued copy if the list already holds an equal
                // runnable.
                newPhotoChooserActivity.getPendingRunnables().remove(showPopupRunnable);
                newPhotoChooserActivity.getPendingRunnables().add(showPopupRunnable);
            }
            photoChooserMultiMoveTutorialLayout.setOnClickListener(new PopupDismissClickListener((View) photoChooserMultiMoveTutorialLayout, popupWindow));
            photoMultiListFragment.popupWindow = popupWindow;
            // animateHelpControl runs after the popup is stored, and the dismiss listener goes on
            // the stored field, which is this same popup.
            photoMultiListFragment.animateHelpControl(false);
            photoMultiListFragment.popupWindow.setOnDismissListener(new PhotoMultiListDismissListener(photoMultiListFragment));
        }
    }
}
