package unnamed;

import android.view.View;

import com.velvador.photostudio.doll.DollLayoutsFragment;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/** Retry after a layout failed: the chosen layout is loaded again. */
public final class DollRetryClickListener implements View.OnClickListener {
    public final DollLayoutsFragment fragment;
    public final DollViewModel viewModel;

    public DollRetryClickListener(DollLayoutsFragment fragment, DollViewModel viewModel) {
        this.fragment = fragment;
        this.viewModel = viewModel;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        if (viewModel.getSelectedLayout() != null) {
            viewModel.loadLayout(viewModel.getSelectedLayout());
        } else {
            viewModel.loadStyles();
        }
    }
}
