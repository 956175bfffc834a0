/*
 * Shows the reposts of one composition as a child FeedFragment in CHILDREN mode, keyed by the
 * composition's id, and adds a toolbar share action for the composition's children URL. The
 * composition arrives as a parcelable argument under TemplateModel.EXTRA, and without it neither
 * the feed nor the menu is set up.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class CompositionRepostFragment extends ToolbarFragment {

	public static final String TAG = UtilsCommon.getTag(CompositionRepostFragment.class.getSimpleName());

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reposts_feed, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		@SuppressWarnings("ConstantConditions")
		final CompositionModel model = getArguments().getParcelable(TemplateModel.EXTRA);
		if (model == null) {
			return;
		}

		// Init feed
		FragmentManager fragmentManager = getChildFragmentManager();
		// The feed is added only when the container is empty, so recreation, where the child
		// manager already restored it, does not add a second copy.
		if (fragmentManager.findFragmentById(R.id.feed_container) == null) {
			int parentId = (int) model.id;
			// Ids below 1 throw, since the feed is queried by this id as its parent.
			if (parentId < 1) {
				throw new IllegalArgumentException("parentId");
			}
			FeedFragment feed = new FeedFragment();
			Bundle args = new Bundle();
			FeedFragment.FeedType.CHILDREN.saveState(args);
			// The parent id is passed under the standard UID extra key, with the feed type saved
			// into the same bundle.
			args.putInt("android.intent.extra.UID", parentId);
			feed.setArguments(args);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.feed_container, feed, FeedFragment.TAG);
			transaction.commit();
		}

		ToolbarActivity activity = (ToolbarActivity) getActivity();
		activity.inflateToolbarMenu(R.menu.reposts);
		activity.setToolbarMenuListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (UtilsCommon.isDead(CompositionRepostFragment.this)) {
					return false;
				}

				// Only the share item is handled, and it opens the share sheet for the model's
				// childrenUrl; the listener returns false for every item.
				if (item.getItemId() == R.id.menu_share) {
					String url = model.childrenUrl;
					ShareBottomSheetDialogFragment.showLink(getChildFragmentManager(), url);
				}
				return false;
			}
		});
	}
}
