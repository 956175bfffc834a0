package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.CompositionCommentsActivity;
import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Comments button of the composition info: opens the composition's comments. */
public final class CompositionInfoCommentsClickListener implements View.OnClickListener {
    public final CompositionInfoFragment fragment;

    public CompositionInfoCommentsClickListener(CompositionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFinishingOrDestroyed(fragment) || fragment.getActivity() == null) return;
        fragment.startActivity(CompositionCommentsActivity.createIntent(fragment.getActivity(), fragment.composition));
    }
}
