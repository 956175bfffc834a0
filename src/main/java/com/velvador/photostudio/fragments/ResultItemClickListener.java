/*
 * Handles taps on cells of the similar-results grid. The tap is dropped if the fragment is gone,
 * the position is stale, the action blocker refuses, or the fragment was just paused. A first tap
 * while the preview is expanded only collapses it. Ad cells start the purchase flow, link items
 * run their own click action, and enabled template documents open the result screen. For a
 * template with a nations warning, a dialog shown first defers the opening to its positive button.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.stickers.utils.UtilsCommon;

public class ResultItemClickListener implements OnItemClickListener {
    public final SimilarResultFragment owner;
    public final Context context;

    public ResultItemClickListener(SimilarResultFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isFragmentGone(owner) || owner.adapter == null) {
            return;
        }

        // The adapter position can be NO_POSITION while the holder is being rebound or removed;
        // the tap is dropped in that case.
        final int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        // A false from the shared blocker drops the tap, so quick repeated taps cannot start two
        // launches.
        if (!owner.actionBlocker.tryAcquire()) {
            return;
        }

        if (owner.isRecentlyPaused()) {
            return;
        }

        // Returns true only when a collapse animation actually started, so the tap that collapses
        // the preview does not also open an item.
        if (owner.setPreviewCollapsed(true)) {
            return;
        }

        final FragmentActivity activity = owner.requireActivity();

        if (holder instanceof TypedContentAdapter.AdItemHolder || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) activity;
                baseActivity.onBuyProClicked("native_cell");
                // The fragment is told that an outside screen was launched, the same as after
                // opening a result.
                owner.markLaunched();
            }

            return;
        }

        final TypedContent item = owner.adapter.getItem(pos);

        if (item instanceof LinkModel) {
            if (activity instanceof BaseActivity) {
                LinkModel linkModel = (LinkModel) item;
                BaseActivity baseActivity = (BaseActivity) activity;
                linkModel.onClick(baseActivity, owner);
            }

            return;
        }

        if (!(item instanceof DocModel)) {
            return;
        }

        final DocModel documentModel = (DocModel) item;
        final CompositionAPI.Doc doc = documentModel.doc;
        // A DocModel item is expected to be shown by an FxDocItemHolder; the cast depends on that,
        // and a disabled holder or a doc marked deleted is ignored.
        final boolean isEnabled = !doc.markDeleted && ((TypedContentAdapter.FxDocItemHolder) holder).enabled;
        if (isEnabled && !doc.isInvalidTemplateModels()) {
            // Content index counts only content items, not ads; it is passed to both the
            // composition and the analytics event.
            final int contentIndex = owner.adapter.getContentIndex(pos);
            final CompositionModel composition = new CompositionModel(activity, doc, "similar", owner.localIdentifier, contentIndex);
            AnalyticsEvent.logCompositionTemplateSelected(activity, composition.getAnalyticId(), contentIndex, "similar", owner.localIdentifier);

            if (composition.hasNationsWarning()) {
                final NationsWarningDialogFragment.Callback callback = new NationsWarningDialogFragment.Callback() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onButtonClicked(int which) {
                        if (UtilsCommon.isFragmentGone(owner)) {
                            return;
                        }

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SimilarResultFragment.openResult(owner, composition);
                            {
                                owner.markLaunched();
                            }
                        }
                    }
                };

                final long compositionId = composition.id;
                // When the dialog is shown, opening waits for its callback; otherwise execution
                // falls through and opens at once.
                final boolean shown = NationsWarningDialogFragment.showIfNeeded(activity, compositionId, true, callback);
                if (shown) {
                    return;
                }
            }

            // openResult does nothing unless the fragment is resumed.
            SimilarResultFragment.openResult(owner, composition);
            {
                owner.markLaunched();
            }
        }
    }
}
