/*
 * Dialog fragment that lists the variants of the current doll style in a two-column grid.
 * onCreateDialog inflates the list, wraps a single DollStyleVariantGroupAdapter in a
 * GroupRecyclerViewAdapter, and shows the view model's current variant state. It then marks the
 * view model's selected variant through a selection-only diff. showVariants is the entry point for
 * later list updates: a failure shows an error and closes the dialog, and otherwise the items are
 * swapped and a DiffUtil diff is dispatched. onResume sizes the dialog window.
 */
package com.velvador.photostudio.doll;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.GridSpacingItemDecoration;
import com.velvador.photostudio.fragments.BaseDialogFragment;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import unnamed.VariantClickListener;

public class DollStyleVariantsFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(DollStyleVariantsFragment.class.getSimpleName());
    public GroupRecyclerViewAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Direct reference to the group adapter, so its items and selection can be changed without
     * going through the wrapper adapter.
     */
    public DollStyleVariantGroupAdapter variantAdapter;

    /**
     * Ignored while the fragment is finishing, before onCreateDialog has created the adapter, or
     * when the state is null, as LiveData can return before any value is set.
     */
    public void showVariants(DollResourcesState<List<DollStyleResources>> variants) {
        if (UtilsCommon.isFragmentFinishing(this)) {
            return;
        }
        
        DollStyleVariantGroupAdapter a = variantAdapter;
        if (a == null || variants == null) {
            return;
        }

        // A failure shows the error only when the device is online; offline it shows a
        // no-connection toast instead. Either way the dialog closes.
        if (variants.failure != null) {
            FragmentActivity activity = requireActivity();
            boolean online = UtilsCommon.isOnline(activity);
            if (online) {
                AppHelpers.showError(activity, TAG, variants.failure);
            } else {
                Utils.showToast(activity, R.string.no_connection, ToastType.ERROR);
            }
            // The state-loss variant lets the dismissal go through even if the fragment state has
            // already been saved.
            dismissAllowingStateLoss();
        } else {
            List<DollStyleResources> oldList = a.items;
            List<DollStyleResources> newList = variants.data;
            // Items are swapped before dispatching so that rebinds triggered by the diff read the
            // new list.
            a.items = newList;

            // The same id on both sides means only added, removed or re-processed variants produce
            // updates, not selection.
            int selectedId = a.selectedVariantId;
            DollStyleVariantGroupAdapter.DiffUtilCallback cb = new DollStyleVariantGroupAdapter.DiffUtilCallback(
                    oldList,
                    newList,
                    selectedId,
                    selectedId);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(cb);
            diffResult.dispatchUpdatesTo(a.updateCallback);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DollActivity activity = (DollActivity) requireActivity();
        DollViewModel viewModel = activity.viewModel;
        View view = activity.getLayoutInflater().inflate(R.layout.doll_style_var_list, null, false);
        recyclerView = view.findViewById(android.R.id.list);

        // Two columns; the same value gives a 2 dp spacing, converted to pixels for the item
        // decoration.
        int spanCount = 2;
        int space = UtilsCommon.dpToPx(spanCount);
        recyclerView.setLayoutManager(new FullSpanGridLayoutManager(activity, spanCount));
        // Shares the activity's view pool, so holders can be reused across recycler views that use
        // that pool.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, space, false, 0));

        ArrayList<GroupAdapter> adapters = new ArrayList<>(1);
        adapters.add(new DollStyleVariantGroupAdapter(activity, new VariantClickListener(this, activity, viewModel)));
        adapter = new GroupRecyclerViewAdapter(TAG, adapters);
        // The first and only group adapter is kept typed so showVariants can reach its items.
        variantAdapter = (DollStyleVariantGroupAdapter) adapters.get(0);

        recyclerView.setAdapter(adapter);
        // Fills the list from whatever the view model already holds; a null value is skipped by
        // showVariants.
        showVariants(viewModel.variantListState.getValue());

        Settings.Doll.StyleVariant selectedVariant = viewModel.selectedVariant;
        DollStyleVariantGroupAdapter a = variantAdapter;
        int selectedId = selectedVariant.id;
        int oldSelectedId = a.selectedVariantId;
        // Diffs the list against itself with the old and new selected ids, so only the previously
        // and newly checked items are rebound.
        if (oldSelectedId != selectedId) {
            a.selectedVariantId = selectedId;
            List<DollStyleResources> list = a.items;
            DollStyleVariantGroupAdapter.DiffUtilCallback cb = new DollStyleVariantGroupAdapter.DiffUtilCallback(list, list, oldSelectedId, selectedId);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(cb);
            diffResult.dispatchUpdatesTo(a.updateCallback);
        }

        return new MaterialAlertDialogBuilder(activity, R.style.Theme_Stckr_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(view)
                .create();
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                final DisplayMetrics dm = getResources().getDisplayMetrics();
                final int maxWidth = dm.widthPixels;
                // Width is 90% of the screen width, capped at 516 dp. For example, a 1080 px
                // screen at density 2.625 gives min(972, 1354) = 972 px, and the height wraps its
                // content.
                final int width = (int) Math.min(maxWidth * 0.90f, UtilsCommon.dpToPx(516));
                window.setLayout(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        // The window layout is set before the superclass resume runs.
        super.onResume();
    }
}
