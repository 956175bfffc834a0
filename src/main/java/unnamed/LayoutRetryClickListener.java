package unnamed;

import android.view.View;

import com.velvador.photostudio.fragments.NeuroPortraitLayoutViewFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/** Retry after a layout failed: the chosen layout is processed again. */
public final class LayoutRetryClickListener implements View.OnClickListener {
    public final NeuroPortraitLayoutViewFragment fragment;
    public final NeuroLayoutsViewModel model;

    public LayoutRetryClickListener(NeuroPortraitLayoutViewFragment fragment, NeuroLayoutsViewModel model) {
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        model.retry();
    }
}
