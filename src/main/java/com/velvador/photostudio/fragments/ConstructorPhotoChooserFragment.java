/*
 * Screen for picking photos for a template: it hosts a PhotoChooserPagerFragment as a child,
 * passing it the template, and forwards the pager's selections to the host activity when it
 * implements PhotoChooserListener. The session id and template come from arguments on first
 * creation and are kept across recreation by the Icepick @State fields. The window is set to pan
 * for the soft keyboard both on attach and after the activity is created.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.List;

public class ConstructorPhotoChooserFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {

    public static final String TAG = UtilsCommon.makeTag(ConstructorPhotoChooserFragment.class.getSimpleName());

    /**
     * -1 until onCreateView reads the arguments; a missing session_id argument is replaced by
     * BaseEvent.nextRandom().
     */
    @State public double   mSessionId  = -1d;
    @State public TemplateModel mTemplate;

    @Override
    public double getSessionId() {
        return mSessionId;
    }

    public boolean hasToolbar() {
        return true;
    }

    @Override
    public boolean needsStoragePermission() {
        // The pager shows the gallery, so it asks for storage access.
        return true;
    }

    @Override
    public void refreshAfterPermission() {
        // Nothing here depends on the permission; the pager refreshes its own lists.
    }

    @Override
    public Toolbar getToolbar() {
        // Returns null when the host is not a ToolbarActivity, so callers must handle a missing
        // toolbar.
        Activity activity = getActivity();
        return activity instanceof ToolbarActivity
                ? ((ToolbarActivity) activity).getToolbar()
                : null;
    }

    @Override
    public void onPageSelected2() {
    }

    @Override
    public void onPageReselected() {
    }

    @Override
    public void onPageDeselected() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (null != activity) {
            Window window = activity.getWindow();
            if (null != window) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        if (null != activity) {
            Window window = activity.getWindow();
            if (null != window) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read only on first creation; with a saved state they are skipped so the
        // @State values are not overwritten.
        if (null == savedInstanceState) {
            Bundle args = getArguments();
            if (null != args) {
                mSessionId = args.getDouble("session_id", BaseEvent.nextRandom());
                mTemplate = args.getParcelable(TemplateModel.EXTRA);
            }
        }

        return inflater.inflate(R.layout.fragment_construct_photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ToolbarActivity) getActivity()).setTitle(R.string.constructor_select_photo);

        final FragmentManager fm = getChildFragmentManager();
        // A pager already under this tag, as after recreation, is reused and pointed back at this
        // fragment as its client; a fragment of another type under the tag is removed and replaced
        // by a new pager.
        Fragment pager = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);

        if (!(pager instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (null != pager) {
                transaction.remove(pager);
            }
            transaction.add(R.id.photo_chooser_pager_container,
                    PhotoChooserPagerFragment.newInstance(mTemplate, null, this, true),
                    PhotoChooserPagerFragment.TAG);
            transaction.commit();
        } else {
            ((PhotoChooserPagerFragment) pager).client = this;
        }
    }

    /**
     * Returns null when no pager has been added yet or the tag holds another fragment type.
     */
    public PhotoChooserPagerFragment getPagerFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return  fragment instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) fragment : null;
    }

    public void onPhotoChooserReady() {
    }

    @Override
    public void onPhotosSelected(List<CropNRotateModel> cropNRotateModels, String photoPath, ImageView imageView, int currentIndex, String photoType, String appName, String categoryName) {
        // Selections arriving after UtilsCommon.isDead reports the fragment, or while the activity
        // is not a PhotoChooserListener, are dropped without notice.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener)activity)
                    .onPhotosSelected(cropNRotateModels, photoPath, imageView, currentIndex, photoType, appName, categoryName);
        }
    }

    @SafeVarargs
    @Override
    public final void onPhotosSelectedWithTransition(List<CropNRotateModel> cropNRotateModels, Pair<View, String>... pairs) {
        // Same rules as onPhotosSelected: dropped after the fragment is gone or when the activity is
        // not a listener.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener)activity)
                    .onPhotosSelectedWithTransition(cropNRotateModels, pairs);
        }
    }

}
