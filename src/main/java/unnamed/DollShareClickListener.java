package unnamed;

import android.content.Intent;
import android.view.View;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutResources;
import com.velvador.photostudio.doll.DollLayoutsFragment;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.stickers.utils.UtilsCommon;

/** Share button: opens the share screen with the made layout (style and layout ids go along). */
public final class DollShareClickListener implements View.OnClickListener {
    public final DollLayoutsFragment fragment;
    public final DollViewModel viewModel;
    public final DollActivity activity;

    public DollShareClickListener(DollLayoutsFragment fragment, DollViewModel viewModel, DollActivity activity) {
        this.fragment = fragment;
        this.viewModel = viewModel;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        DollResourcesState<DollLayoutResources> state = viewModel.layoutState.getValue();
        if (state == null || state.status != DollResourcesState.Status.OK || state.data == null) return;
        String styleId = viewModel.getSelectedStyle() != null ? Integer.toString(viewModel.getSelectedStyle().id) : null;
        String layoutId = viewModel.getSelectedLayout() != null ? Integer.toString(viewModel.getSelectedLayout().id) : null;
        Intent intent = ShareActivity.createIntent(activity, BaseEvent.nextRandom(), activity.templateModel,
                state.data.event, null, null, null, false, null, "doll", null, styleId, layoutId);
        fragment.startActivity(intent);
    }
}
