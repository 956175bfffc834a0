package com.velvador.photostudio.wastickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.fragments.MainTabsFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.loaders.WAConfigLoader;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.activities.WAPhotoChooserActivity;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.services.SNDCacheCheckerCleanerService;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import unnamed.StickersRestoreListener;

public class SNDStickersTabFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener,
		BaseActivity.OnBackPressedListener,
		LoaderManager.LoaderCallbacks {

	public static final String TAG = UtilsCommon.getTag(SNDStickersTabFragment.class.getSimpleName());

	public WAConfig waConfig;
	/**
	 * Saved and restored by Icepick, so a recreated tab keeps its session id. It stays -1 only
	 * until onViewCreated runs for the first time.
	 */
	@State
	public double mSessionId = -1.;

	@Override
	public void onPageDeselected() {
		// Failures while cancelling or logging are only printed, so the back listener below is
		// still released.
		try {
			final Context context = getContext();
			final Fragment f = getContentFragment();
			final String screen;
			if (f instanceof SNDStickersProcessingFragment) {
				// Leaving the tab cancels the running processing and falls back to the result screen
				final SNDStickersProcessingFragment f2 = (SNDStickersProcessingFragment) f;
				f2.cancelled = true;
				f2.cancelOperation(true);
				showResultFragment();
				screen = "processing";
			} else {
				final SNDStickersModel model = SNDStickersModel.load(context);
				if (!model.hasImages()) {
					screen = "start";
				} else {
					screen = "result";
				}

			}

			AnalyticsEvent.stickersTabBackButtonClicked(context, screen);
		} catch (final Throwable e) {
			e.printStackTrace();
		}

		final FragmentActivity activity = requireActivity();
		if (activity instanceof ToolbarActivity) {
			final ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
			// The listener is cleared only if it is still this fragment, so a listener set in the
			// meantime is not removed.
			if (toolbarActivity.backPressedListener == this) {
				toolbarActivity.backPressedListener = null;
			}
		}
	}

	/**
	 * Back presses reach this fragment only while its tab is selected. onPageDeselected removes
	 * the listener again.
	 */
	@Override
	public void onPageSelected2() {
		final FragmentActivity activity = requireActivity();
		if (activity instanceof ToolbarActivity) {
			final ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
			toolbarActivity.setBackPressedListener(this);
		}
	}

	public final Fragment getContentFragment() {
		return getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
	}

	/**
	 * The config is stored even when the fragment is dead, so the field is current for later use.
	 * A null config is treated like an empty sticker list.
	 */
	public void onConfigLoaded(WAConfig config) {
		waConfig = config;

		if (UtilsCommon.isFragmentDead(this)) {
			return;
		}

		final Fragment f = getContentFragment();
		if (f instanceof SNDStickersResultFragment) {
			((SNDStickersResultFragment) f).refresh();
		} else if (f instanceof SNDStickersProcessingFragment) {
			SNDStickersProcessingFragment f2 = (SNDStickersProcessingFragment) f;
			// Only a processing screen that is waiting for stickers reacts. The flag is cleared
			// first so each wait is resolved once: the screen starts when the config has stickers,
			// and is cancelled with an error toast otherwise.
			if (!UtilsCommon.isFragmentDead(f2) && f2.stickersUnavailable) {
				f2.stickersUnavailable = false;
				if (config == null || UtilsCommon.isEmptyCollection(config.stickers)) {
					f2.cancelProcessing();
					Utils.showToastText(f2.requireContext(), "No stickers", ToastType.ERROR);
				} else {
					f2.startProcessing();
				}
			}
		}
	}

	/**
	 * Reuses the loader registered under 41924 if one exists, otherwise creates it with this
	 * fragment as callbacks. The id must match the one in onActivityCreated and onStart.
	 */
	public final void startConfigLoader() {
		if (UtilsCommon.isFragmentDead(this)) {
			return;
		}

		final Loader loader = LoaderManager.getInstance(this).getLoader(41924);
		if (loader instanceof WAConfigLoader) {
			((WAConfigLoader) loader).forceLoad();
		} else {
			LoaderManager.getInstance(this).initLoader(41924, null, this);
		}
	}

	/**
	 * The request code 8462 must match the case handled in onActivityResult.
	 */
	public void openPhotoChooser(boolean change) {
		if (UtilsCommon.isFragmentDead(this)) {
			return;
		}

		final Intent i = new Intent(requireActivity(), WAPhotoChooserActivity.class);
		i.putExtra("isChange", change);
		startActivityForResult(i, 8462);
	}

	/**
	 * The result screen is added only when it is not already shown, so repeated calls do not
	 * recreate it.
	 */
	public void showResultFragment() {
		final FragmentManager fm = getChildFragmentManager();
		if (!(fm.findFragmentById(R.id.stickers_content_frame) instanceof SNDStickersResultFragment)) {
			final Fragment f = new SNDStickersResultFragment();
			Bundle extras = new Bundle();
			f.setArguments(extras);
			final FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.stickers_content_frame, f, SNDStickersResultFragment.TAG);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Re-selecting the tab scrolls the result list to the top. It does nothing on other screens or
	 * before the list exists.
	 */
	@Override
	public void onPageReselected() {
		if (UtilsCommon.isFragmentDead(this)) {
			return;
		}

		final Fragment f = getContentFragment();
		if (UtilsCommon.isFragmentDead(f)) {
			return;
		}

		if (f instanceof SNDStickersResultFragment) {
			final SNDStickersResultFragment f2 = (SNDStickersResultFragment) f;
			if (f2.recyclerView != null) {
				f2.recyclerView.smoothScrollToPosition(0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LoaderManager.getInstance(this).initLoader(41924, null, this);
	}

	/**
	 * Only request code 8462, the one openPhotoChooser sends, is handled. Null data, missing
	 * extras or an empty image array leave the current screen unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 8462: {
				final CropNRotateModel[] images = (data != null && data.getExtras() != null) ?
						Utils.getParcelableArrayFromBundle(data.getExtras(),
								CropNRotateModel.TAG,
								CropNRotateModel[].class) : null;
				if (!UtilsCommon.isEmptyArray(images)) {
					final FragmentManager fm = getChildFragmentManager();
					final Context context = getContext();
					// The processing screen gets the current session id and the chosen images, and
					// replaces whatever is in the content frame.
					final Fragment f = SNDStickersProcessingFragment.newInstance(mSessionId, images, false);
					final FragmentTransaction record = fm.beginTransaction();
					record.replace(R.id.stickers_content_frame, f, SNDStickersProcessingFragment.logTag);
					record.commitAllowingStateLoss();
				}

				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_snd_stickers, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		SNDCacheCheckerCleanerService.schedule(getContext(), true);
	}

	/**
	 * Loading starts here only when no loader with id 41924 exists yet and the device is online.
	 * When offline, nothing is started in this method.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final Context context = getContext();
		if (LoaderManager.getInstance(this).getLoader(41924) == null) {
			if (UtilsCommon.isOnline(context)) {
				ErrorHandler.hideSnackbars();
				startConfigLoader();
			}
		}
	}

	/**
	 * A new session id is drawn only on fresh creation. After a restore the id restored by Icepick
	 * is kept, so later processing screens stay in the same session.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState == null) {
			mSessionId = BaseEvent.nextRandom();
		}

		// A processing screen restored by the child fragment manager is left in place. Every other
		// case shows the result screen.
		final Fragment f = getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
		if (!(f instanceof SNDStickersProcessingFragment)) {
			showResultFragment();
		}

		ConnectionLiveData.observeConnection(getContext(), this, new StickersRestoreListener(this));
	}

	/**
	 * The cast relies on onCreateLoader returning only a WAConfigLoader.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object o) {
		onConfigLoaded((WAConfig) o);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public Loader<WAConfig> onCreateLoader(int id, Bundle args) {
		return new WAConfigLoader(requireContext());
	}

	/**
	 * Back is consumed, returning true, only while a live processing screen is shown, which it
	 * cancels. Otherwise false lets the activity handle it.
	 */
	@Override
	public boolean handleBackPressed(boolean back) {
		if (UtilsCommon.isFragmentDead(this)) {
			return false;
		}

		final Fragment content = getContentFragment();
		if (!UtilsCommon.isFragmentDead(content)) {
			if (content instanceof SNDStickersProcessingFragment) {
				((SNDStickersProcessingFragment) content).cancelProcessing();
				return true;
			}
		}

		return false;
	}

}
