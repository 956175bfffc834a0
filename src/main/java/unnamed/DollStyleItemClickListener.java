/*
 * Handles a click on a row of the doll style list. A click on a style that is not selected makes
 * it the selected style, restores its remembered variant, applies its first layout and logs the
 * pick. A click on the style that is already selected, when it has at least two variants and the
 * layout state holds data, publishes the variant list and may start a background preview load. It
 * then logs the chooser and opens the variants fragment. Whenever the chooser is not opened, the
 * click is also logged as a style click.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollProcessor;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollStyleListFragment;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.photostudio.doll.DollStyleVariantsFragment;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public final class DollStyleItemClickListener implements OnItemClickListener {
    public final DollStyleListFragment fragment;
    public final DollActivity activity;
    public final DollViewModel viewModel;

    public DollStyleItemClickListener(DollStyleListFragment fragment, DollActivity activity, DollViewModel viewModel) {
        this.fragment = fragment;
        this.activity = activity;
        this.viewModel = viewModel;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder vh, View v) {
        DollStyleListFragment fragment = this.fragment;
        FragmentActivity activity = this.activity;
        DollViewModel viewModel = this.viewModel;
        // Clicks are dropped once the fragment is unavailable, and also for holders without an
        // adapter position, such as one being removed.
        if (!UtilsCommon.isFragmentUnavailable(fragment)) {
            int position = vh.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The list is a group adapter made of child adapters. findPositionInfo maps the
                // flat position to a child adapter and its local index, and only rows that belong
                // to the style adapter are handled.
                GroupRecyclerViewAdapter.PositionInfo pair = fragment.adapter.findPositionInfo(position);
                if (pair != null && pair.adapter == fragment.styleAdapter) {
                    DollStyleResources resources = fragment.styleAdapter.getItem(pair.localPosition);
                    if (resources != null) {
                        boolean showVariantsChooser = false;
                        Settings.Doll.Style style = resources.style;
                        // This is a reference comparison: a second click on the selected style may
                        // open the variant chooser instead of selecting the style again.
                        if (viewModel.getSelectedStyle() == style) {
                            // The chooser needs at least two variants and a layout state with
                            // data. Otherwise the click goes on to the plain style click
                            // analytics.
                            if (style.variants.size() >= 2
                                    && viewModel.layoutState.getValue() != null
                                    && viewModel.layoutState.getValue().data != null) {
                                // Show variant dialog
                                viewModel.variantListState.setValue(DollResourcesState.success(DollProcessor.createVariantResources(style, viewModel.styleCache)));
                                // The background load starts only when the style has preview combo
                                // ids. cancelLoad is called before loadThread is overwritten,
                                // while the field still refers to any earlier load thread.
                                if (!UtilsCommon.isEmpty(DollProcessor.collectPreviewComboIds(style, viewModel.styleCache))) {
                                    DollVariantsLoadRunnable runnable = new DollVariantsLoadRunnable(viewModel, style);
                                    viewModel.cancelLoad();
                                    viewModel.loadThread = new Thread(runnable, "VM-DollViewModl");
                                    viewModel.loadThread.start();
                                }
                                showVariantsChooser = true;
                            }
                        } else {
                            // Select style
                            viewModel.selectedStyle.setValue(style);
                            // The variant is resolved through the style from the id that
                            // selectedVariantMap remembers for this style id.
                            viewModel.selectedVariant = style.getVariant(viewModel.selectedVariantMap.get(style.id));

                            // The first layout is the one applied on selection, so a style needs
                            // at least one layout, because get(0) throws on an empty list. The
                            // analytics call reads selectedVariant, so that field must be set
                            // before this point.
                            Settings.Doll.Layout defaultLayout = style.layouts.get(0);
                            AnalyticsEvent.dollStyleSelected(viewModel.appContext, defaultLayout.resultComboId,
                                    viewModel.getSelectedStyle().getAnalyticPreviewComboId(), viewModel.selectedVariant.resultComboId);
                            viewModel.selectLayout(defaultLayout);
                        }

                        // When the chooser is shown, that event is logged with the style's variant
                        // combo ids. Otherwise a style click is logged with position + 1, so
                        // adapter position 0 is reported as 1.
                        if (showVariantsChooser) {
                            // Send analytic
                            Settings.Doll.Style s = resources.style;
                            // Collects the result combo id of every variant in list order. For
                            // variants with ids 11, 12 and 13, the joined value is "11,12,13".
                            List<Integer> compositions = new ArrayList<>(viewModel.styles.size());
                            for (Settings.Doll.StyleVariant styleVariant : s.variants) {
                                compositions.add(styleVariant.resultComboId);
                            }
                            Context context = viewModel.appContext;
                            int previewComboId = s.getAnalyticPreviewComboId();
                            EventParams.Builder builder = EventParams.builder();
                            builder.getParams().values.put("composition_id", Integer.toString(previewComboId));
                            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                            AnalyticsEvent.appendChunkedParam(builder, "compositions", 6, TextUtils.join(",", compositions));
                            manager.sendEvent("doll_style_variant_chooser_shown", builder.getParams(), false);

                            // Any variants fragment already added under the tag is removed and a
                            // fresh one is added, using two separate commits that apply in commit
                            // order.
                            if (!UtilsCommon.isActivityUnavailable(activity)) {
                                // Show variants window.
                                String tag = DollStyleVariantsFragment.TAG;
                                FragmentManager fm = activity.getSupportFragmentManager();
                                Fragment fr = fm.findFragmentByTag(tag);
                                if (fr != null) {
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.remove(fr);
                                    ft.commit();
                                }
                                // The new fragment gets an empty arguments bundle and is added
                                // with no container view.
                                Bundle args = new Bundle();
                                fr = new DollStyleVariantsFragment();
                                fr.setArguments(args);
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.add(fr, tag);
                                transaction.commit();
                            }
                        } else {
                            // Send analytic
                            AnalyticsEvent.dollStyleClicked(activity, viewModel.tabId, resources.style.getAnalyticPreviewComboId(),
                                    resources.variant.resultComboId, position + 1);
                        }
                    }
                }
            }
        }
    }
}
