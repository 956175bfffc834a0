package unnamed;

import android.view.View;
import android.widget.PopupWindow;

import com.velvador.photostudio.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;

/**
 * Tap on a tutorial overlay: the multi-move tutorial shrinks away and dismisses its popup when the
 * animation ends; any other overlay dismisses the popup at once.
 */
public final class PopupDismissClickListener implements View.OnClickListener {
    public final View layout;
    public final PopupWindow popupWindow;

    public PopupDismissClickListener(View layout, PopupWindow popupWindow) {
        this.layout = layout;
        this.popupWindow = popupWindow;
    }

    @Override
    public void onClick(View view) {
        if (layout instanceof PhotoChooserMultiMoveTutorialLayout) {
            ((PhotoChooserMultiMoveTutorialLayout) layout).animateReveal(false, popupWindow);
        } else {
            popupWindow.dismiss();
        }
    }
}
