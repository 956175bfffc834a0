/*
 * Click handler that flips the owner's preview between collapsed and expanded; it does nothing
 * once the fragment is gone.
 */
package com.velvador.photostudio.fragments;

import android.view.View;

import com.velvador.stickers.utils.UtilsCommon;

public class PreviewToggleClickListener implements View.OnClickListener {
	public final SimilarResultFragment owner;

	public PreviewToggleClickListener(SimilarResultFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (UtilsCommon.isFragmentGone(owner)) {
			return;
		}

		// setPreviewCollapsed ignores the request while no result event exists, so taps before
		// results arrive have no effect.
		owner.setPreviewCollapsed(!owner.mPreviewCollapsed);
	}
}
