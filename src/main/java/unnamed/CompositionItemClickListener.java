package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.CompositionInfoFragment;
import com.velvador.photostudio.fragments.InfoDialogFragment;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * On a template click, shows the info dialog for that template of the composition and logs that it
 * was shown.
 */
public final class CompositionItemClickListener implements OnItemClickListener {
    public final CompositionInfoFragment fragment;

    public CompositionItemClickListener(CompositionInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder holder, View view) {
        CompositionInfoFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        if (!UtilsCommon.isFragmentDead(fragment)) {
            int adapterPosition = holder.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, meaning the holder is not bound to an adapter
            // position. Such clicks are dropped.
            if (adapterPosition != -1) {
                FragmentActivity activity = fragment.getActivity();
                // An out-of-range position yields a null model instead of an exception, so nothing
                // is shown.
                boolean validIndex = Utils.isValidListIndex(fragment.composition.templateModels, adapterPosition);
                InfoDialogFragment dialogFragment = null;
                TemplateModel model;
                if (validIndex) {
                    model = (CompositionStep) fragment.composition.templateModels.get(adapterPosition);
                } else {
                    model = null;
                }
                // Hidden templates open no dialog and log nothing.
                if (model != null && !model.flags.hidden) {
                    long id = fragment.composition.id;
                    String tag = InfoDialogFragment.TAG;
                    if (!UtilsCommon.isActivityDead(activity)) {
                        // The host must be an AppCompatActivity; any other FragmentActivity throws
                        // ClassCastException here.
                        FragmentManager manager = ((AppCompatActivity) activity).getSupportFragmentManager();
                        String dialogTag = InfoDialogFragment.TAG;
                        // Remove a previously shown info dialog before adding a new one
                        Fragment existing = manager.findFragmentByTag(dialogTag);
                        if (existing != null) {
                            FragmentTransaction record = manager.beginTransaction();
                            record.remove(existing);
                            record.commit();
                        }
                        dialogFragment = new InfoDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(TemplateModel.EXTRA, model);
                        // The dialog gets the model and the parent composition id only through
                        // these arguments.
                        bundle.putLong("parent_composition_id", id);
                        dialogFragment.setArguments(bundle);
                        String utilsTag = Utils.TAG;
                        FragmentTransaction record = manager.beginTransaction();
                        record.add(dialogFragment, dialogTag);
                        record.commit();
                    }
                    // dialogFragment stays null when the activity is dead. The event is therefore
                    // logged only after a dialog was committed.
                    if (dialogFragment != null) {
                        String compositionLegacyId = fragment.analyticId;
                        String legacyId = model.legacyId;
                        String analyticsTag = AnalyticsEvent.TAG;
                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                        EventParams.Builder builder = EventParams.newBuilder();
                        StringUtils.addTwoParams(compositionLegacyId, builder, "compositionId", legacyId,
                                "templateLegacyId");
                        manager.logEvent("composition_template_shown", builder.params, false);
                    }
                }
            }
        }
    }
}
