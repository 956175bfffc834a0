package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.controls.tutorial.ResultTutorialLayout;
import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Shows the result screen tutorial over the result (the popup is kept in the fragment's
 * popupWindow). It points at the constructor when that tutorial is still due, and at the mask
 * menu when the edit-mask tutorial is; showing it marks the tutorials as seen.
 */
public final class TutorialStarter implements Runnable {
    public final ResultFragment fragment;

    public TutorialStarter(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentInvalid(fragment) || fragment.popupWindow != null) return;
        Activity activity = fragment.getActivity();
        View anchor = fragment.getView();
        if (!(activity instanceof ResultActivity) || anchor == null) return;
        ResultActivity resultActivity = (ResultActivity) activity;
        boolean goToConstructor = resultActivity.shouldShowConstructor()
                && AppHelpers.isTutorialNew(resultActivity, "go_to_constructor_tutorial");
        boolean editMask = !goToConstructor && AppHelpers.isTutorialNew(resultActivity, "edit_mask_tutorial");
        ResultTutorialLayout layout = new ResultTutorialLayout(resultActivity, editMask,
                fragment.needsDelayedText, fragment.isAddTextAllowed(), fragment.hasEffectsResult(),
                fragment.isAnimated, resultActivity.mTemplate instanceof CompositionModel,
                goToConstructor, null, null);
        PopupWindow popup = createFragmentPopup(fragment, layout);
        if (goToConstructor) AppHelpers.setTutorialShown(resultActivity, "go_to_constructor_tutorial");
        if (editMask) AppHelpers.setTutorialShown(resultActivity, "edit_mask_tutorial");
        anchor.post(new ShowPopupRunnable<>(popup, layout, anchor, "result_tutorial", true));
    }

    /** A full-screen popup of the layout, kept in the fragment's popupWindow until dismissed. */
    static PopupWindow createFragmentPopup(final ResultFragment fragment, View layout) {
        final PopupWindow popup = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (fragment.popupWindow == popup) fragment.popupWindow = null;
            }
        });
        fragment.popupWindow = popup;
        return popup;
    }
}
