/*
 * Clears the fragment's tutorial popup reference when the popup closes, so another one can be
 * shown. It shows the help icon again only if the fragment is still alive.
 */
package com.velvador.photostudio.fragments;

import android.widget.PopupWindow;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.stickers.utils.UtilsCommon;

public class TutorialDismissListener implements PopupWindow.OnDismissListener {
	public final SimilarResultFragment owner;
	public final ToolbarActivity activity;

	public TutorialDismissListener(SimilarResultFragment owner, ToolbarActivity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		// Cleared even when the fragment is gone, so no dismissed popup stays referenced.
		owner.tutorialPopup = null;
		if (!UtilsCommon.isFragmentGone(owner)) {
			activity.setHelpIconVisible(true);
		}
	}
}
