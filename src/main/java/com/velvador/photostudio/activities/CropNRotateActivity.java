/*
 * Hosts the crop-and-rotate step, choosing a single-image or multi-image fragment. createIntent
 * packs the session id, template, image count, crop models and wait flag. onCreate keeps the whole
 * extras Bundle in mExtras, defaults "show_fab_immediately" to true, and passes the Bundle as
 * fragment arguments. finishAfterTransition stops the single fragment's next-button animation
 * before the exit transition.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.portrait.CropNRotateActivityPortrait;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.fragments.CropNRotateMultiFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class CropNRotateActivity extends UploaderSensitiveActivity {

	static {
		UtilsCommon.makeLogTag(CropNRotateActivity.class.getSimpleName());
	}

	public static Intent newIntent(final Context ctx, final double sessionId, final TemplateModel templateModel, final int count, final CropNRotateModel[] models) {
		// This always passes waitForAll false.
		return createIntent(ctx, sessionId, templateModel, count, models, false);
	}

	public static Intent createIntent(final Context ctx, final double sessionId, final TemplateModel templateModel, final int count, final CropNRotateModel[] models, final boolean waitForAll) {
		final Intent intent = new Intent(ctx, Utils.shouldHoldPortrait(ctx) ? CropNRotateActivityPortrait.class : CropNRotateActivity.class);
		intent.putExtra("session_id", sessionId);
		intent.putExtra(TemplateModel.EXTRA, templateModel);
		intent.putExtra("count", count);
		// The crop models are stored under CropNRotateModel.TAG.
		intent.putExtra(CropNRotateModel.TAG, models);
		intent.putExtra("wait_for_upload", waitForAll);
		return intent;
	}

	@State
	public Bundle mExtras;

	@Override
	public void finishAfterTransition() {
		// This only acts when the fragment under that tag is a CropNRotateFragment.
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(CropNRotateFragment.logTag);
		if (fragment instanceof CropNRotateFragment) {
			final CropNRotateFragment f = (CropNRotateFragment) fragment;
			final ImageButton nextButton = f.nextButton;
			if (nextButton != null) {
				final Animation animation = nextButton.getAnimation();
				if (animation != null) {
					// The listener is removed first, so clearing the animation does not trigger
					// its callback while the activity finishes.
					animation.setAnimationListener(null);
				}
				nextButton.clearAnimation();
			}
		}
		super.finishAfterTransition();
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		setToolbarTitle(R.string.crop_title);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			mExtras = intent.getExtras();
			final Bundle extras = mExtras;
			// An explicit value from the caller, true or false, is kept; only a missing key
			// becomes true.
			if (extras != null && !extras.containsKey("show_fab_immediately")) {
				extras.putBoolean("show_fab_immediately", true);
			}
		}

		final FragmentManager fm = getSupportFragmentManager();
		final String logTag = CropNRotateFragment.logTag;
		// On a fresh start the fragment is always replaced. On recreation a new one is made only
		// if none was restored under the tag.
		if (fm.findFragmentByTag(logTag) == null || savedInstanceState == null) {
			final FragmentTransaction ft = fm.beginTransaction();
			final Fragment fragment;
			// count 2 or more picks the multi fragment; 1, 0 or a missing key (read as 0) picks
			// the single one.
			if (mExtras.getInt("count") > 1) {
				fragment = new CropNRotateMultiFragment();
			} else {
				fragment = new CropNRotateFragment();
			}
			fragment.setArguments(mExtras);
			// Both fragment types share the logTag, so the lookup above finds either one.
			ft.replace(R.id.content_frame, fragment, logTag);
			ft.commit();
		}
	}

}
