package unnamed;

import android.widget.PopupWindow;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.controls.tutorial.FeedStartTutorialLayout;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Feed start tutorial of CompositionFragment: on dismiss the popup reference is cleared, so a new
 * tutorial can be shown, and the help icon is restored while the fragment is attached.
 */
public final class TutorialDismissListener implements PopupWindow.OnDismissListener {
    public final CompositionFragment owner;
    public final FeedStartTutorialLayout layout;
    public final ToolbarActivity activity;

    public TutorialDismissListener(CompositionFragment owner, FeedStartTutorialLayout layout, ToolbarActivity activity) {
        this.owner = owner;
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        owner.tutorialPopup = null;
        layout.setOnClickListener(null);
        if (!UtilsCommon.isFragmentGone(owner)) {
            owner.updateToolbarState();
        }
    }
}
