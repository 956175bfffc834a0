package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.velvador.photostudio.controls.tutorial.ShowPopupRunnable;
import com.velvador.photostudio.controls.tutorial.TapToEditTextTutorialLayout;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * The template added its own text: a "tap to edit text" hint is shown once (the
 * "tap_to_edit_text" tutorial), unless another popup is up.
 */
public final class TextAddHintRunnable implements Runnable {
    public static final String TUTORIAL_KEY = "tap_to_edit_text";

    public final ResultFragment fragment;

    public TextAddHintRunnable(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (UtilsCommon.isFragmentInvalid(fragment) || fragment.popupWindow != null) return;
        Activity activity = fragment.getActivity();
        View anchor = fragment.getView();
        if (activity == null || anchor == null || !AppHelpers.isTutorialNew(activity, TUTORIAL_KEY)) return;
        TapToEditTextTutorialLayout layout = new TapToEditTextTutorialLayout(activity);
        PopupWindow popup = TutorialStarter.createFragmentPopup(fragment, layout);
        new ShowPopupRunnable<>(popup, layout, anchor, TUTORIAL_KEY, true).run();
    }
}
