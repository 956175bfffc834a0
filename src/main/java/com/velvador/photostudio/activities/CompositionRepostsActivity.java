/*
 * Shows one CompositionRepostFragment for a composition, and closes at once unless
 * Settings.isAllowComments allows it. newIntent packs the composition. On a fresh start onCreate
 * reads it, plus the "from_deep_link" flag, from the intent and passes the composition to the
 * fragment as arguments. The flag later decides whether Up navigation goes to a
 * NewPhotoChooserActivity deep-link intent or to the normal parent.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvador.photostudio.activities.portrait.CompositionRepostsActivityPortrait;
import com.velvador.photostudio.fragments.CompositionRepostFragment;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionRepostsActivity extends ToolbarActivity {

	static {
		UtilsCommon.makeLogTag(CompositionRepostsActivity.class.getSimpleName());
	}

	/**
	 * Both fields are read from the intent only when savedInstanceState is null; on recreation
	 * they must already hold the saved values.
	 */
	@State
	public CompositionModel mCompositionModel;
	@State
	public Boolean mFromDeepLink;


	/**
	 * Picks the portrait subclass when Utils.shouldHoldPortrait says so. The composition goes
	 * under TemplateModel.EXTRA, the key onCreate reads back.
	 */
	public static Intent newIntent(final Context ctx, final CompositionModel compositionModel) {
		final Intent intent = new Intent(ctx, Utils.shouldHoldPortrait(ctx) ? CompositionRepostsActivityPortrait.class : CompositionRepostsActivity.class);
		intent.putExtra(TemplateModel.EXTRA, compositionModel);
		return intent;
	}


	@Override
	public void initToolbar() {
		showIconButton(R.drawable.stckr_ic_close);
		setToolbarTitle(R.string.mixes_reposts);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs before any content or fragment setup, so a blocked screen never builds; both
		// state fields stay unset on this path.
		if (!Settings.isAllowComments(this)) {
			finish();
			return;
		}

		setContentBackgroundColor(R.attr.mainBgColor);

		final Intent intent = getIntent();
		if (savedInstanceState == null) {
			// Read under TemplateModel.EXTRA, the same key newIntent writes and the fragment
			// arguments reuse.
			mCompositionModel = intent.getParcelableExtra(TemplateModel.EXTRA);
			mFromDeepLink = intent.getBooleanExtra("from_deep_link", false);
		}

		final FragmentManager fm = getSupportFragmentManager();
		// The tag lookup stops a recreated activity from adding a second fragment over the one the
		// FragmentManager already restored.
		if (fm.findFragmentByTag(CompositionRepostFragment.TAG) == null) {
			final Fragment fragment = new CompositionRepostFragment();
			final Bundle args = new Bundle();
			args.putParcelable(TemplateModel.EXTRA, mCompositionModel);
			fragment.setArguments(args);
			final FragmentTransaction ft = fm.beginTransaction();
			// 1 = add operation
			ft.add(R.id.content_frame, fragment, CompositionRepostFragment.TAG);
			// commitAllowingStateLoss does not throw if state was already saved, but the add may
			// then be lost.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		final Boolean fromDeepLink = mFromDeepLink;
		// The null check guards the unboxing; a null field falls through to the intent check
		// below.
		if (fromDeepLink != null && fromDeepLink) {
			final Intent intent = NewPhotoChooserActivity.createDeepLinkIntent(this, mCompositionModel);
			// CLEAR_TOP with NEW_TASK makes the chooser open in its own task and clears anything
			// above an existing instance there.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			return intent;
		}

		final Intent intent = getIntent();
		// This covers a null mFromDeepLink: the original intent's extra still decides, with false
		// when it is missing.
		if (intent != null && intent.getBooleanExtra("from_deep_link", false)) {
			final Intent deepLinkIntent = NewPhotoChooserActivity.createDeepLinkIntent(this, mCompositionModel);
			deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			return deepLinkIntent;
		}

		return super.getSupportParentActivityIntent();
	}

}
