/*
 * Shows a photo-picking screen. It inflates a layout with a toolbar, makes the toolbar's close
 * button go back, and places a PhotoChooserPagerFragment in its child container. The pager reports
 * selections through the PhotoChooserClient methods, which pass them on to the activity when it
 * implements PhotoChooserListener. The session id and template come from the arguments on first
 * creation and are kept in Icepick-saved fields. The page-selection and permission-refresh
 * callbacks do nothing.
 */
package com.velvador.camera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.fragments.MainTabsFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.List;

public class CameraPhotoChooserFragment extends ToolbarFragment implements
		MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {

	public static final String TAG = UtilsCommon.getTag(CameraPhotoChooserFragment.class.getSimpleName());

	@State public TemplateModel mTemplate;
    /**
     * Stays -1 until onCreateView reads arguments, and stays -1 if a first creation has no
     * arguments.
     */
    @State public double mSessionId = -1;

    /**
     * Set in onViewCreated and returned by getToolbar, so it is null before the view exists.
     */
    public Toolbar actionToolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read only when there is no saved state, so on recreation mSessionId and
		// mTemplate are not reset from them.
		Bundle args = savedInstanceState == null ? getArguments() : null;
        if (args != null) {
            // A missing session_id gets a fresh BaseEvent.nextRandom() value rather than keeping
            // -1.
            mSessionId = args.getDouble("session_id", BaseEvent.nextRandom());
            mTemplate = args.getParcelable(TemplateModel.EXTRA);
        }

		int layoutId = R.layout.camera_fragment_photo_chooser;
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public Toolbar getToolbar() {
        return actionToolbar;
    }

	@Override
	public void onViewCreated(View view, Bundle savedViewState) {
        super.onViewCreated(view, savedViewState);

        actionToolbar = view.findViewById(R.id.action_toolbar);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		final Context context = requireActivity();

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the click when UtilsCommon.isDead reports this fragment, so
                // requireActivity is not called in that state.
                if (UtilsCommon.isDead(CameraPhotoChooserFragment.this)) return;
                requireActivity().onBackPressed();
            }
        };

        // Clears the toolbar's built-in navigation icon, title, subtitle and logo, leaving only
        // the custom close button and title view inside it.
        toolbar.setNavigationIcon(null);
		toolbar.setTitle(null);
		toolbar.setSubtitle(null);
		toolbar.setLogo(null);

		// The close button and the title view are each set up only if the layout contains them.
		ImageButton cancelButton = toolbar.findViewById(android.R.id.button1);
		if (cancelButton != null) {
			cancelButton.setBackgroundResource(R.drawable.default_borderless_selector);
			cancelButton.setImageResource(R.drawable.ic_close_grey);
			cancelButton.setOnClickListener(cancelListener);
		}

        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
		if (titleView != null) {
			titleView.setTextColor(MaterialColors.getColor(titleView, R.attr.colorOnBackground));
			titleView.setText(context.getString(R.string.constructor_select_photo));
		}


        /* photo chooser fragment */
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child manager may already hold the pager; then only its client is
        // pointed back at this instance instead of adding a second pager.
        Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
		if (fragment instanceof PhotoChooserPagerFragment) {
			((PhotoChooserPagerFragment)fragment).client = this;
		} else {
			// Any fragment under this tag that is not a pager is removed before a new pager is
			// added under the same tag.
			FragmentTransaction transaction = fm.beginTransaction();
			if (fragment != null) {
				transaction.remove(fragment);
			}

			fragment = PhotoChooserPagerFragment.newInstance(mTemplate, null, this, false);

			transaction.add(R.id.photo_chooser_pager_container, fragment,
                    PhotoChooserPagerFragment.TAG);
			// commit() is asynchronous, so the pager is not findable in the manager until the
			// transaction runs.
			transaction.commit();
		}

    }

	@Override
	public void onPageSelected2() {
	}

	@Override
	public void onPageDeselected() {
	}

	@Override
	public void onPageReselected() {
	}

	@Override
	public boolean needsStoragePermission() {
		// Always tells the pager that this screen needs storage permission.
		return true;
	}


	@Override
	public double getSessionId() {
		return mSessionId;
	}

	@Override
	public void refreshAfterPermission() {
	}

	@Override
	public void onPhotosSelected(List<CropNRotateModel> list, String str, ImageView view, int i, String str2, String str3, String str4) {
		// The selection is dropped when the fragment is dead, or when the activity does not
		// implement PhotoChooserListener.
		if (UtilsCommon.isDead(this)) return;

		FragmentActivity activity = requireActivity();
		if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
			((PhotoChooserPagerFragment.PhotoChooserListener)activity).onPhotosSelected(list, str, view, i, str2, str3, str4);
		}
	}

	@SafeVarargs
    @Override
	public final void onPhotosSelectedWithTransition(List<CropNRotateModel> list, Pair<View, String>... pairArr) {
		if (UtilsCommon.isDead(this)) return;

		FragmentActivity activity = requireActivity();
		if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
			((PhotoChooserPagerFragment.PhotoChooserListener)activity).onPhotosSelectedWithTransition(list, pairArr);
		}
	}

}
