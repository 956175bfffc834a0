/*
 * Screen where the user chooses which stickers to export as a pack. A loader supplies a WAConfig;
 * once it is valid, refreshStickers builds two groups, new stickers and last-added ones, from
 * SNDStickersModel and shows them in one grid with optional headers. Both sticker adapters share
 * the selectedImages set. mCheckedChanges records each item whose checked state differs from a
 * default where pro items are checked and others are not, and this record survives recreation
 * through Icepick.
 */
package com.velvador.photostudio.wastickers.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.velvador.photostudio.fragments.BaseDialogFragment;
import com.velvador.photostudio.loaders.WAConfigLoader;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.wastickers.SNDStickersChangedEvent;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.WAStickerAdapter;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.provider.WAStickersAddStickerPackClient;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ActivityHelper;
import unnamed.ExportClickListener;
import unnamed.WAStickerClickListener;

public class WAExportActivity extends ToolbarActivity implements WAStickersAddStickerPackClient.Callback, LoaderManager.LoaderCallbacks {
	public static final String exportTag = UtilsCommon.getTag(WAExportActivity.class.getSimpleName());
	public WAStickersAddStickerPackClient addStickerClient;
	/**
	 * Shared by both sticker adapters as their checkedItems, so a single set holds the selection
	 * across the two groups.
	 */
	public HashSet<WAImage> selectedImages = new HashSet<>(30);
	public TextView exportButton;
	public RecyclerView recyclerView;
	public WAStickerAdapter newStickersAdapter;
	public WAConfig config;
	public TextView subtitleView;
	public LayoutAdapter newHeaderAdapter;
	public LayoutAdapter lastAddedHeaderAdapter;
	public WAStickerAdapter lastAddedStickersAdapter;
	@State public ArrayList<WAImage> mCheckedChanges = new ArrayList<>();
	/**
	 * True until the first default selection has been applied, after which selection is rebuilt
	 * only from mCheckedChanges.
	 */
	@State public boolean mAutoCheckNew = true;
	public FullSpanGridLayoutManager gridLayoutManager;
	public ActivityHelper activityHelper;

	/**
	 * Rebuilds selection from the recorded changes: an item counts as selected when exactly one of
	 * "in mCheckedChanges" and "pro" holds. For example, a pro item absent from the changes is
	 * selected, and a non-pro item present in them is also selected.
	 */
	public final void addChangedImages(ArrayList<WAImage> checkedImages) {
		if (!UtilsCommon.isEmpty(checkedImages))
			for (WAImage item : checkedImages)
				if (mCheckedChanges.contains(item) ^ item.pro)
					selectedImages.add(item);

	}

	@Override
	public int getContentContainerLayoutRes() {
		return R.layout.wa_export_activity;
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handle(SNDStickersChangedEvent event) {
		// Events can arrive after the activity has been torn down, and a refresh then would touch
		// views that are gone.
		if (UtilsCommon.isActivityDestroyed(this)) return;
		refreshStickers();
	}

	public final boolean isSelectionValid() {
		int selectionSize = selectedImages.size();
		// The bounds are inclusive, so 3 through 30 selected stickers are valid and 2 or 31 are
		// not.
		return selectionSize >= 3 && selectionSize <= 30;
	}

	public void onConfigLoaded(WAConfig config) {
		// The config is stored before the destroyed check, so refreshStickers can use it later
		// even if this call returns early.
		this.config = config;
		if (UtilsCommon.isActivityDestroyed(this)) return;
		// An invalid config leaves nothing to show, so the screen closes.
		if (!WAConfig.isValid(config)) finish();
		else {
			if (!UtilsCommon.isActivityDestroyed(this))
				refreshStickers();
		}
	}

	public final void showSelectionLimitSnackbar() {
		Snackbar.make(getCoordinatorLayout(), selectedImages.size() < 30 ? getString(R.string.wa_stickers_button_disabled)
				: getString(R.string.wa_stickers_button_disabled_old, 3, 30), Snackbar.LENGTH_SHORT).show();
	}

	public final void updateCounter() {
		// Stays null until the client has determined it, and while null the button is left
		// unchanged.
		Boolean whiteListed = addStickerClient.whiteListed;
		if (UtilsCommon.isActivityDestroyed(this))
			return;
		if (exportButton != null && whiteListed != null) {
			boolean compatible = isSelectionValid();
			// The export button is hidden only when the client reports whiteListed, no manual
			// changes have been recorded, and the selection size is valid; in every other case it
			// stays visible.
			exportButton.setVisibility(whiteListed && UtilsCommon.isEmpty(mCheckedChanges) && compatible ? View.GONE : View.VISIBLE);
			exportButton.setText(getString(R.string.wa_export_stickers_counter, selectedImages.size()));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WAStickersAddStickerPackClient client = addStickerClient;
		// Only the result for request code 200 is handled here. A cancel that carries data is
		// logged when it includes a validation_error extra, and a cancel without data shows the
		// not-added dialog.
		if (requestCode == 200) {
			WAExportActivity activity = (WAExportActivity) client.callback;
			AnalyticsEvent.logStickersExported(activity, resultCode == RESULT_OK, activity.selectedImages);
			if (resultCode == RESULT_CANCELED) {
				if (data != null) {
					String validationError = data.getStringExtra("validation_error");
					if (validationError != null) {
						Log.e(WAStickersAddStickerPackClient.TAG, "Validation failed:" + validationError);
					}
				} else {
					new WAStickersAddStickerPackClient.StickerPackNotAddedMessageFragment()
							.show(client.activity.getSupportFragmentManager(), "sticker_pack_not_added");
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentBackgroundColor(R.attr.mainBgColor);
		((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			Boolean lastExpanded;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The bar counts as expanded while it is scrolled up by less than half its height,
				// so a 400px bar flips to collapsed once the offset goes below -200.
				boolean expanded = verticalOffset >= appBarLayout.getHeight() / -2;
				// The title is updated only when the state changes, not on every offset callback.
				if (lastExpanded != null && lastExpanded == expanded) return;
				lastExpanded = expanded;
				if (expanded)
					setToolbarTitle("", 0);
				else setToolbarTitle(R.string.wa_stickers_export);

			}
		});
		activityHelper = new ActivityHelper(this);
		addStickerClient = new WAStickersAddStickerPackClient(this, this);
		EventBusUtils.bindToActivity(this);
		subtitleView = findViewById(R.id.subtitle);
		recyclerView = findViewById(R.id.recyclerView);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The grid uses 5 columns in landscape and 3 otherwise, and the same value must go to both
		// the spacing decoration and the layout manager.
		int spanCount = getResources().getBoolean(com.velvador.stickers.R.bool.landscape) ? 5 : 3;
		final int spaceWidth = UtilsCommon.dpToPx(8);
		FullSpanGridSpacingItemDecoration itemDecoration
				= new FullSpanGridSpacingItemDecoration(
				spanCount, spaceWidth, true, spaceWidth, false);
		recyclerView.setLayoutManager(gridLayoutManager
				= new FullSpanGridLayoutManager(this, spanCount));
		recyclerView.setRecycledViewPool(getRecycledViewPool());
		recyclerView.addItemDecoration(itemDecoration);
		(exportButton = findViewById(R.id.export)).setOnClickListener(new ExportClickListener(this));
		WAStickerClickListener clickListener = new WAStickerClickListener(this);
		newHeaderAdapter = new LayoutAdapter(this, R.layout.wa_export_list_new_header, false, null, null);
		lastAddedHeaderAdapter = new LayoutAdapter(this, R.layout.wa_export_list_last_added_header, false, null, null);
		newStickersAdapter = new WAStickerAdapter(this, clickListener);
		lastAddedStickersAdapter = new WAStickerAdapter(this, clickListener);
		GroupRecyclerViewAdapter adapter = new GroupRecyclerViewAdapter(exportTag,
				Arrays.asList(newHeaderAdapter, newStickersAdapter, lastAddedHeaderAdapter, lastAddedStickersAdapter));
		recyclerView.setAdapter(adapter);
		LoaderManager manager = LoaderManager.getInstance(this);
		// The config arrives asynchronously in onLoadFinished; until then config is null and
		// refreshStickers does nothing.
		manager.initLoader(54567, null, this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onConfigLoaded((WAConfig) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new WAConfigLoader(this);
	}

	public final void refreshStickers() {
		// Both the views from onCreate and a loaded config are needed, so calls made before then
		// are ignored.
		if (recyclerView == null || config == null) return;
		SNDStickersModel stickersModel = SNDStickersModel.load(this);
		ArrayList<WAImage> newStickers = stickersModel.buildImageList(false);
		ArrayList<WAImage> lastAddedStickers = new ArrayList<>(stickersModel.pendingImages);
		if (!UtilsCommon.isEmpty(newStickers) && !UtilsCommon.isEmpty(lastAddedStickers))
			newStickers.removeAll(lastAddedStickers);
		boolean hasNewStickers = !UtilsCommon.isEmpty(newStickers);
		boolean hasLastAdded = !UtilsCommon.isEmpty(lastAddedStickers);
		// Headers appear only when both groups are non-empty; with one group the grid shows just
		// its stickers.
		boolean shouldShowHeaders = hasNewStickers && hasLastAdded;
		int totalStickers = (hasNewStickers ? newStickers.size() : 0)
				+ (hasLastAdded ? lastAddedStickers.size() : 0);
		// With fewer than 3 stickers no valid pack is possible, so, for example, a total of 2
		// closes the screen.
		if (totalStickers < 3) {
			finish();
			return;
		}
		selectedImages.clear();
		if (hasNewStickers || hasLastAdded) {
			// Once auto-check has run or any change is recorded, selection comes only from
			// mCheckedChanges; otherwise the first-time default below is applied.
			if (!mAutoCheckNew || !UtilsCommon.isEmpty(mCheckedChanges))
			{
				addChangedImages(newStickers);
				addChangedImages(lastAddedStickers);
			} else {
				// Collects the combo ids of the auto-selected new stickers, so pro last-added
				// stickers sharing a combo are left unchecked.
				HashSet<Object> newComboIds = new HashSet<>(hasNewStickers ? newStickers.size() : 0);

				if (hasNewStickers)
					for (WAImage newSticker : newStickers) {
						selectedImages.add(newSticker);
						// A new sticker that is selected but not pro differs from the default, so
						// it is recorded as a change to keep it selected on later rebuilds.
						if (!newSticker.pro)
							mCheckedChanges.add(newSticker);
						newComboIds.add(newSticker.comboId);
						// Auto-selection stops at the 30-sticker maximum.
						if (selectedImages.size() >= 30)
							break;
					}

				if (hasLastAdded)
					for (WAImage addedSticker : lastAddedStickers) {
						// When the limit is already reached, a pro sticker is recorded as
						// unchecked so later rebuilds leave it out.
						if (selectedImages.size() >= 30) {
							if (addedSticker.pro)
								mCheckedChanges.add(addedSticker);
							continue;
						}
						// Last-added stickers that are not pro are left unselected and unrecorded,
						// which matches the default.
						if (addedSticker.pro) {
							if (newComboIds.contains(addedSticker.comboId))
								mCheckedChanges.add(addedSticker);
							else {
								selectedImages.add(addedSticker);
							}
						}
					}
				// Cleared so later refreshes, including those after recreation, rebuild selection
				// from mCheckedChanges instead.
				mAutoCheckNew = false;
			}
		}
		newHeaderAdapter.setVisible(shouldShowHeaders);
		lastAddedHeaderAdapter.setVisible(shouldShowHeaders);
		// Read before the list is replaced, so the previous size is passed to refreshFrom.
		int newStickersCount = newStickersAdapter.getItemCount();
		newStickersAdapter.items = newStickers;
		newStickersAdapter.checkedItems = selectedImages;
		newStickersAdapter.refreshFrom(newStickersCount);
		int lastAddedCount = lastAddedStickersAdapter.getItemCount();
		lastAddedStickersAdapter.items = lastAddedStickers;
		lastAddedStickersAdapter.checkedItems = selectedImages;
		lastAddedStickersAdapter.refreshFrom(lastAddedCount);
		gridLayoutManager.fullSpanPositions.clear();
		if (shouldShowHeaders) {
			// With headers shown, the new header is at position 0 and the last-added header
			// follows the new stickers: with 4 new stickers it sits at position 5.
			gridLayoutManager.markFullSpan(0);
			gridLayoutManager.markFullSpan(1 + newStickers.size());
		}
		// Above 30 stickers not all of them can be exported, so the subtitle states the 3 to 30
		// range.
		subtitleView.setText(totalStickers > 30
				? getString(R.string.wa_export_selection_text_with_count, 3, 30)
				: getString(R.string.snd_export_selection_text));
		updateCounter();
	}

	@Override
	public void updateTitle() {
		showIconButton(R.drawable.ic_back);
	}

	public static class LeaveDialogFragment extends BaseDialogFragment {
		public static final int requestCode = 0;

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Without arguments the fragment dismisses itself and falls back to the base dialog.
			if (getArguments() == null) {
				dismissAllowingStateLoss();
				return super.onCreateDialog(savedInstanceState);
			}
			return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
					.setOnKeyListener(
							new OnAnalyticsBackKeyListener(this))
					.setMessage(R.string.snd_export_leave_dialog)
					.setNegativeButton(R.string.snd_export_leave_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The click can come after the fragment is detached, and
							// requireActivity would then throw.
							if (UtilsCommon.isFragmentInvalid(LeaveDialogFragment.this)) return;
							requireActivity().finish();
						}
					})
					.setPositiveButton(R.string.snd_export_leave_stay, null)
					.create();
		}

		@Override
		public void onPause() {
			// The dialog is dismissed whenever the fragment pauses, so it is not shown again when
			// the screen returns.
			this.dismissAllowingStateLoss();
			super.onPause();
		}

	}

}
