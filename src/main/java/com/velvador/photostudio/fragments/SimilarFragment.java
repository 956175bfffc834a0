/*
 * Hosts the photo picker on a screen that starts cropping for one fixed "similar" template.
 * onViewCreated ties the collapsing app bar to the header fade and the toolbar title, attaches or
 * reuses a PhotoChooserPagerFragment child, and sends back presses to it. When photos come back
 * through onPhotosSelected, the current session id goes into a CropNRotateActivity intent and a
 * new id is drawn for the next launch. Icepick keeps mSessionId across re-creation. The nested
 * Behavior turns vertical scroll direction into show or hide calls.
 */
package com.velvador.photostudio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.CropNRotateActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.controls.coordinatorlayout.VerticalScrollingBehavior;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.StubModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.List;

public class SimilarFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, PhotoChooserPagerFragment.PhotoChooserClient {
    public static final String fragmentTag = UtilsCommon.makeLogTag(SimilarFragment.class.getSimpleName());

    /**
     * A fixed template model with its own id and default aspect, used both for the pager and for
     * the crop intent.
     */
    public static final StubModel similarModel = new StubModel(900000001L, "similar", StubModel.DEFAULT_ASP);

    @State
    public double mSessionId = -1;

    @Override
    public boolean needsStoragePermission() {
        return false;
    }

    @Override
    public double getSessionId() {
        return mSessionId;
    }

    @Override
    public Toolbar getToolbar() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            return ((ToolbarActivity) activity).getToolbar();
        }
        return null;
    }

    @SafeVarargs
    @Override
    public final void onPhotosSelectedWithTransition(List<CropNRotateModel> croppedBitmaps, Pair<View, String>... sharedElements) {
    }

    /**
     * Returns early when the fragment is gone, when its state is already saved (so no activity
     * starts after that), or when there is no network, which shows a toast. Only the first photo
     * is used for the md5 and for analytics, so the list must not be empty.
     */
    @Override
    public void onPhotosSelected(final List<CropNRotateModel> croppedBitmaps, final String fontKey, ImageView sharedView, final int photoPos, final String downloadUrl, String sharedUrl, String pubUrl) {
        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }

        if (isStateSaved()) {
            return;
        }

        final FragmentActivity activity = getActivity();

        if (!UtilsCommon.isNetworkAvailable(activity)) {
            Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        CropNRotateModel croppedBitmap = croppedBitmaps.get(0);
        final TemplateModel templateModel = similarModel;
        final String legacyId = templateModel.legacyId;
        final String md5 = Utils.uriToMd5(activity, croppedBitmap.uriPair.source.uri);

        AnalyticsEvent.logPhotoSelected(activity, legacyId, fontKey, md5, AnalyticsEvent.PhotoSelectedFor.Similar, 0, photoPos, downloadUrl, sharedUrl, null);


        final Pair[] pairArray;
        // Shared-element transitions are skipped for camera photos and when there is no view to
        // animate. pairArray then stays null, and the plain start path below is taken.
        if ("camera".equals(fontKey) || sharedView == null) {
            pairArray = null;
        } else {
            pairArray = new Pair[]{new Pair<>(sharedView, getString(R.string.transition_image_name))};
        }
        try {
            final int size = croppedBitmaps.size();
            final CropNRotateModel[] croppedBitmapsArray = croppedBitmaps.toArray(new CropNRotateModel[size]);
            // The intent carries the current session id. The line after draws a new one, so a
            // later selection starts a new session and this launch keeps the old id.
            final Intent intent = CropNRotateActivity.newIntent(activity, mSessionId, templateModel, size, croppedBitmapsArray);
            ToolbarActivity.withThemeExtra(getActivity(), intent);
            mSessionId = BaseEvent.nextRandom();

            // The transition bundle is used only when the context allows it and there is a view
            // pair. Otherwise Glide's memory caches are trimmed before a plain start.
            if (Utils.isNotRestrictedContext(activity) && !UtilsCommon.isEmptyArray(pairArray)) {
                final Bundle options = Utils.makeTransitionBundle(activity, pairArray);
                ContextCompat.startActivity(activity, intent, options);
            } else {
                Glide.get(activity).onLowMemory();
                startActivity(intent);
            }
            // Runs after either start path. A Throwable from building or starting the intent is
            // only logged, so the selection then has no visible effect.
            markLaunched();
        } catch (final Throwable throwable) {
            Log.e(fragmentTag, "onImageSelected", throwable);
        }
    }

    @Override
    public void onPageDeselected() {
    }

    @Override
    public void onPageSelected2() {
    }

    @Override
    public void onPageReselected() {
    }

    @Override
    public void refreshAfterPermission() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A new session id is drawn only on a fresh start, so the value restored from saved state
        // is not overwritten.
        if (savedInstanceState == null) {
            mSessionId = BaseEvent.nextRandom();
        }
        final View result = inflater.inflate(R.layout.fragment_similar, container, false);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ToolbarActivity host = (ToolbarActivity) getActivity();
        final String title = getString(R.string.similar_tab_title);
        final View textContainer = view.findViewById(R.id.similar_text_container);
        final TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.similar_tab_title3);

        final AppBarLayout appBar = view.findViewById(R.id.app_bar_similar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Starts at MAX_VALUE, so the first offset always differs and is applied. Repeated
            // offsets are then skipped. The value is updated only while the fragment is available.
            public int lastOffset = Integer.MAX_VALUE;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (lastOffset != verticalOffset) {
                    if (!UtilsCommon.isFragmentUnavailable(SimilarFragment.this)) {
                        final int offset = Math.abs(verticalOffset);
                        // The header text fades over the first third of the scroll range and
                        // shrinks over the first two thirds. With a range of 300 and an offset of
                        // -50, alpha is 1 - 50/100 = 0.5 and scale is 1 - 50/200 = 0.75. Both stop
                        // at 0 further down.
                        final float alpha = 1 - Math.min(1, offset / (float) (appBarLayout.getTotalScrollRange() / 3));
                        final float scale = 1 - Math.min(1, offset / (float) (appBarLayout.getTotalScrollRange() * 2 / 3));
                        textContainer.setAlpha(alpha);
                        textContainer.setScaleX(scale);
                        textContainer.setScaleY(scale);
                        textContainer.setPivotX(textContainer.getWidth() / 2);
                        // The pivot sits at the bottom center, so the text shrinks toward its
                        // bottom edge.
                        textContainer.setPivotY(textContainer.getHeight());
                        // Passes the scroll distance left before the bar fully collapses, so the
                        // host can decide how to show the title.
                        final int toolbarRange = appBarLayout.getTotalScrollRange() - offset;
                        host.setToolbarTitle(title, toolbarRange);
                        lastOffset = verticalOffset;
                    }
                }
            }
        });

        final FragmentManager supportFragmentManager = getChildFragmentManager();
        Fragment pagerFragment = supportFragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        // An existing pager found by tag after re-creation is pointed back at this fragment, so no
        // second pager is added.
        if (pagerFragment != null && pagerFragment instanceof PhotoChooserPagerFragment) {
            ((PhotoChooserPagerFragment) pagerFragment).client = this;
        } else {
            FragmentTransaction backStackRecord = supportFragmentManager.beginTransaction();
            // A fragment under the pager tag that is not a PhotoChooserPagerFragment is removed in
            // the same transaction that adds the new pager.
            if (pagerFragment != null) {
                backStackRecord.remove(pagerFragment);
            }

            pagerFragment = PhotoChooserPagerFragment.newInstance(similarModel, null, this, true);
            backStackRecord.add(R.id.photo_chooser_pager_container, pagerFragment, PhotoChooserPagerFragment.TAG);
            backStackRecord.commit();
        }

        // Looks up the pager again on each back press rather than holding a reference, so a
        // replaced pager is still found. Returns false when there is none.
        host.setBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean currentValue) {
                Fragment pagerFragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
                if (pagerFragment instanceof PhotoChooserPagerFragment)
                    return ((PhotoChooserPagerFragment) pagerFragment).handleBackPress();
                return false;
            }
        });
    }

    /**
     * Subclasses supply setVisibilityForScroll. Pre-scroll and fling directions are passed to
     * onScrollDirection, while onVerticalScroll is ignored.
     */
    public static abstract class Behavior<V extends View> extends VerticalScrollingBehavior<V> {
        @Override
        public void onVerticalScroll(CoordinatorLayout coordinatorLayout, V child, int directionTargetChild, int target, int nestedScrollAxes) {
        }

        @Override
        public void onVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed,
                                               int scrollDirection) {
            onScrollDirection(scrollDirection);
        }

        @Override
        public boolean onVerticalFling(CoordinatorLayout coordinatorLayout, V child, View directionTarget, float velX, float velY, int dir) {
            onScrollDirection(dir);
            return true;
        }

        public abstract void setVisibilityForScroll(boolean visible);

        // -1 shows the view, 1 hides it, anything else leaves it as is
        public final void onScrollDirection(int direction) {
            if (direction == -1) {
                setVisibilityForScroll(true);
            } else if (direction == 1) {
                setVisibilityForScroll(false);
            }
        }
    }
}
