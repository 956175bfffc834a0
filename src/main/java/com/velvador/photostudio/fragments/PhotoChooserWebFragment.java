/*
 * Shows the web photo tab of the photo chooser: one RecyclerView combines a recent-photos section,
 * a placeholder row under a floating search panel, a tag list and web image search results. Two
 * loaders fetch data, one for tags and one for pages of search results. Their callbacks, the
 * recent LiveData observer and the tag filter each set a readiness flag (recentReady, filterDone,
 * searchDone) and then call swapAdapterIfReady, which attaches the grouped adapter only when all
 * needed data has arrived. Typing filters tags and clears the query; submitting text or tapping a
 * tag sets mQuery and reloads the search, and scrolling to the end requests more results.
 * onViewCreated must run before loading starts, because the callbacks use the views and adapters
 * it creates.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.MultiChoiceController;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.OverscrollAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserRecentAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserWebImageAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserWebRecentAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserWebTagAdapter;
import com.velvador.photostudio.adapters.groups.PlaceholderAdapter;
import com.velvador.photostudio.adapters.groups.RecentBaseAdapter;
import com.velvador.photostudio.adapters.groups.RecentGalleryDividerAdapter;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.ImageSearchAPI;
import com.velvador.photostudio.client.ImageSearchClient;
import com.velvador.photostudio.controls.PhotoChooser;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.velvador.photostudio.livedata.RecentLiveData;
import com.velvador.photostudio.loaders.ImageSearchLoader;
import com.velvador.photostudio.loaders.ImageTagLoader;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.models.RecentData;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.ContentViewsCollector;
import com.velvador.photostudio.viewmodel.PhotoChooserViewModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

/**
 * Implements PhotoChooser so the parent pager can query and clear the multi-selection in the
 * recent list, and the page listener so loading waits until this tab is shown.
 */
public class PhotoChooserWebFragment extends ToolbarFragment implements
        PhotoChooser, MainTabsFragment.OnPageSelectedListener, PhotoChooserWebTagAdapter.OnBindedCallback, ContentViewsCollector.SendResolver {

    public static final String TAG = UtilsCommon.getLogTag(PhotoChooserWebFragment.class.getSimpleName());

    public EmptyRecyclerView recyclerView;
    public ProgressBar searchProgressBar;
    public ProgressBar tagsProgressBar;
    public View emptyView;
    public GroupRecyclerViewAdapter adapter;
    public PhotoChooserWebImageAdapter imageAdapter;
    public PhotoChooserWebRecentAdapter recentAdapter;
    public PlaceholderAdapter placeholderAdapter;
    public RecentGalleryDividerAdapter dividerAdapter;
    public PhotoChooserWebTagAdapter tagAdapter;
    public FullSpanGridLayoutManager layoutManager;
    @Nullable
    public Unregistrar keyboardUnregistrar;
    public EditText searchEditText;
    public View overlayContainer;
    public View searchContainer;
    public View celebsCaption;

    /**
     * loadPending records that this tab is the pager's current page and should load once possible;
     * loadStarted records that startLoading has run, so onPageSelected2 does not start it twice.
     */
    public boolean loadPending;
    public boolean loadStarted;

    @Nullable
    public AppBarLayout.OnOffsetChangedListener appBarListener;
    @Nullable
    public OverlayListener overlayListener;
    @Nullable
    public AppBarLayout appBarLayout;
    /**
     * columnCount comes from the RecyclerView width; spanCount is derived from it in onViewCreated
     * and passed to the recent LiveData, staying at 8 until then.
     */
    public int columnCount;
    public int spanCount = 8;
    /**
     * Height in pixels of the floating search panel, taller when the celebrity caption is shown;
     * it sizes the placeholder row and the overlay margins.
     */
    public int searchPanelHeight;

    /**
     * Set to the size of the last result page in onSuccess and to zero by setSearchText; it is
     * reported as the offset in the search analytics event.
     */
    @State
    public int mResultOffset;
    /**
     * Tab key passed to both loaders and to analytics; the value "celebs" turns on celebrity mode
     * in updateSearchPanelHeight.
     */
    @State
    public String mTab = "web";
    /**
     * An empty query means no search: reloadSearch then destroys the search loader, and
     * swapAdapterIfReady does not wait for search results.
     */
    @State
    public String mQuery = "";
    /**
     * Holds the field text at save time; when it is non-null it is shown instead of mQuery after
     * recreation, so unsubmitted typing is kept.
     */
    @Nullable
    @State
    public String mCurrentEditText;
    /**
     * Updated by the keyboard visibility listener; the scroll listener uses it to scroll the
     * overlay back to the top while typing.
     */
    public boolean keyboardVisible;
    public View searchCloseButton;
    @Nullable
    @State
    public TemplateModel mTemplateModel;

    /**
     * Both flags are computed from mTab and the settings in updateSearchPanelHeight.
     */
    public boolean celebMode;
    public boolean showCelebCaption;

    /**
     * Holds "search" or "tags" depending on how the last query was started, and stays null before
     * that; it is passed to the search analytics event.
     */
    public String searchSource;
    /**
     * True while a next-page request is in flight; it blocks further paging until onSuccess or
     * onError clears it.
     */
    public boolean loadingMore = false;

    /**
     * Readiness flags for swapAdapterIfReady; this class only ever sets them to true.
     */
    public boolean recentReady, filterDone, searchDone;
    /**
     * Set by the pager when it replaces this tab's iws.
     */
    public boolean iwsChanged;
    public boolean tagsLoading = false;
    /**
     * Tag views gathered here are sent through sendViews. They are flushed in onPause before
     * the collector is deactivated.
     */
    public final ContentViewsCollector<String, String> tagsViewsCollector = new ContentViewsCollector<>(200, "tags_collector", this, false);

    /**
     * JSON for the celebrity social account of the last search result; it is handed to the pager
     * together with a picked web photo.
     */
    @Nullable
    public String celebrityJson;

    /**
     * Keeps the search overlay pinned to the placeholder row, fades the celebrity caption, and
     * requests the next page when the last item is visible. The recent observer also calls it with
     * zero deltas so the overlay follows layout changes.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // The caption state that was last animated, so a fade starts only when the state changes.
        private boolean hidden;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

            if (layoutManager == null || adapter == null)
                return;

            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // Global adapter position of the placeholder row, or -1 when any needed object is
            // missing.
            GroupRecyclerViewAdapter.PositionInfo placeholderInfo = PhotoChooserWebFragment.this.recyclerView == null || adapter == null || placeholderAdapter == null ?
                    null : adapter.findPositionInfoForAdapter(placeholderAdapter, 0);

            int start = placeholderInfo == null ? -1 : placeholderInfo.globalPosition;

            int translationY;
            View view;

            // The overlay follows the placeholder. At row 0 nothing is above it, so it sits at the
            // top; when the placeholder is visible the overlay moves to its top, clamped at 0;
            // when the placeholder is still below the last visible row, the overlay sits under
            // that row. Example: a placeholder top at 120px gives translationY 120, and a top at
            // -30 gives 0.
            if (start == 0) {
                translationY = 0;
            } else if (start != -1 && (view = layoutManager.findViewByPosition(start)) != null) {
                translationY = Math.max(0, view.getTop());
            } else if (lastVisibleItem != RecyclerView.NO_POSITION && start > lastVisibleItem
                    && (view = layoutManager.findViewByPosition(lastVisibleItem)) != null) {
                translationY = Math.max(0, view.getBottom());
            } else {
                translationY = 0;
            }

            // While the keyboard is open and the overlay is pushed down, each scroll event
            // restarts a 200 ms delayed scroll that moves the list up by the translation.
            if (translationY != 0 && PhotoChooserWebFragment.this.keyboardVisible) {
                PhotoChooserWebFragment.this.recyclerView.removeCallbacks(keyboardScrollRunnable);
                PhotoChooserWebFragment.this.recyclerView.postDelayed(keyboardScrollRunnable, 200);
            }

            overlayContainer.setTranslationY(translationY);

            if (showCelebCaption) {
                boolean shouldHide = false;

                // The caption hides only when the overlay is at translation 0 and the placeholder
                // is missing, off screen or above the top edge; for example, start 0 with the
                // placeholder top at -10 hides it.
                if (translationY == 0) {
                    if (start == RecyclerView.NO_POSITION) {
                        shouldHide = true;
                    } else {
                        View placeholderView = layoutManager.findViewByPosition(start);
                        shouldHide = placeholderView == null || placeholderView.getTop() < 0;
                    }
                }

                if (hidden != shouldHide) {
                    hidden = shouldHide;
                    celebsCaption.animate().alpha(hidden ? 0f : 1f).setDuration(150).start();
                }
            }

            // Paging needs a real last visible position; without one, only the overlay and caption
            // updates above apply.
            if (lastVisibleItem == RecyclerView.NO_POSITION) return;

            int totalItemCount = adapter.getItemCount();
            // Example: with 40 items and last visible index 39, isLastItem is true; an empty
            // adapter never counts.
            boolean isLastItem = totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1;

            if (isLastItem && !UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) {
                // The loader counts as running if a next-page request is pending, or if the search
                // loader is started while the manager has running loaders.
                boolean isLoaderRunning = loadingMore;
                if (!UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) && !isLoaderRunning) {
                    LoaderManager lm = getLoaderManager();

                    isLoaderRunning = lm.hasRunningLoaders() && lm.getLoader(44465) != null &&
                            lm.getLoader(44465).isStarted();
                }
                // Paging needs a non-empty query and an existing search loader. loadingMore blocks
                // repeat requests until onSuccess or onError clears it.
                if (!isLoaderRunning && !TextUtils.isEmpty(mQuery) &&
                        getLoaderManager().getLoader(44465) != null) {
                    LoaderManager lm = getLoaderManager();
                    if (lm != null) {
                        Loader loader = lm.getLoader(44465);

                        if (loader instanceof ImageSearchLoader) {
                            ImageSearchLoader searchLoader = (ImageSearchLoader) loader;

                            // Once the loader reports that no pages are left, scrolling to the end
                            // does nothing and no progress bar is shown.
                            if (searchLoader.endReached)
                                return;

                            // loadMore set to true marks this forceLoad as a next-page request,
                            // unlike reloadSearch, which clears it for a new query.
                            searchLoader.loadMore = true;
                            searchLoader.forceLoad();
                            loadingMore = true;
                            searchProgressBar.setVisibility(View.VISIBLE);
                            return;
                        }
                    }

                    // Used when the loader under this id is not an ImageSearchLoader; it starts
                    // the search through the helper with imageCallback.
                    startImageSearch();
                }
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        }

        // Reads the translation when it runs rather than when it was posted, and does nothing if
        // the keyboard has closed in the meantime.
        private final Runnable keyboardScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || !keyboardVisible) return;

                int translationY = (int) overlayContainer.getTranslationY();

                if (translationY != 0) {
                    recyclerView.smoothScrollBy(0, translationY);
                }
            }
        };
    };

    /**
     * Clears loadPending before the detach check, so a tab that was swiped away does not start
     * loading from onActivityCreated; it also drops focus and hides the keyboard.
     */
    @Override
    public void onPageDeselected() {
        loadPending = false;
        if (UtilsCommon.isFragmentDetached(this)) return;

        View focused = getActivity().getCurrentFocus();

        if (focused != null) {
            focused.clearFocus();
            hideKeyboard();
        }
    }

    @Override
    public void onPageReselected() {
    }

    /**
     * True only when the recent list has at least one selected position; setFocusMode and reset
     * act only in that case.
     */
    @Override
    public boolean isAvailable() {
        RecentBaseAdapter recentAdapter = this.recentAdapter;
        return (recentAdapter != null ? recentAdapter.multiChoiceController.selectedPositions.size() : 0) > 0;
    }

    @Override
    public void release() {
    }

    @Override
    public void onPageSelected2() {
        if (UtilsCommon.isFragmentDetached(this)) return;

        loadPending = true;
        if (!loadStarted) {
            startLoading();
        }
    }

    /**
     * Passes the selected recent positions and the mode string to
     * PhotoChooserImageFragment.removeItemsInBackground; with no selection nothing happens.
     */
    @Override
    public void setFocusMode(String mode) {
        if (isAvailable())
        {
            if (recentAdapter != null) {
                final List<Integer> items = recentAdapter.multiChoiceController.selectedPositions;
                if (items.size() > 0) {
                    PhotoChooserImageFragment.removeItemsInBackground(this, recentAdapter, items, mode);
                }
            }
        }
    }

    /**
     * Applies a query as if it had been submitted. setText fires the TextWatcher, which first
     * calls updateQuery(""); updateQuery(text) then changes the query from empty to text, so
     * reloadSearch always runs for the new term. The tags header is hidden afterwards unless the
     * text is empty.
     */
    public void setSearchText(String text)
    {
        // A null text is treated as an empty query, which clears the results.
        if (text == null)
            text = "";

        mResultOffset = 0;
        searchEditText.setText(text);
        searchEditText.setSelection(text.length());
        updateQuery(text);
        setTagsHeaderVisible(TextUtils.isEmpty(text));

        // The cursor comes back when the field is tapped (see the click listener in
        // onViewCreated).
        searchEditText.setCursorVisible(false);
        hideKeyboard();
    }

    @Override
    public void reset() {
        if (isAvailable())
            recentAdapter.multiChoiceController.clearSelection(recyclerView);
    }

    /**
     * Needs the parent pager fragment for its view model; without it, the method reports an
     * IllegalStateException to analytics and returns null, and startLoading then skips observing
     * recent data. A spanCount that is not positive falls back to 8.
     */
    @Nullable
    public final RecentLiveData getRecentLiveData()
    {
        PhotoChooserPagerFragment parentFragment = getParentFragment() instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) getParentFragment() : null;

        if (parentFragment == null) {
            RuntimeException exception = new IllegalStateException("PhotoChooserPagerFragment not found");
            AnalyticsUtils.reportException(exception, getContext());
            Log.e(TAG, "", exception);
            return null;
        }

        PhotoChooserViewModel model = parentFragment.getPhotoChooserViewModel();

        return model.getRecentLiveData(mTab, spanCount > 0 ? spanCount : 8);
    }

    public void hideKeyboard() {
        if (!UtilsCommon.isFragmentDetached(this) && searchEditText != null) {
            Utils.hideKeyboard(getActivity(), searchEditText);
        }
    }

    /**
     * imageCallback supplies the loader, built from the current tab, query and column count.
     */
    public final void startImageSearch() {
        LoaderManager loaderManager = getLoaderManager();
        searchProgressBar.setVisibility(View.VISIBLE);
        AppHelpers.startLoader(loaderManager, 44465, imageCallback);
    }

    /**
     * loadStarted is set before the adapter check, so onPageSelected2 will not call this again.
     * onActivityCreated calls it when loadPending is set.
     */
    public final void startLoading() {
        loadStarted = true;
        if (adapter == null) return;

        Observer<List<RecentData>> observer;
        LiveData<List<RecentData>> liveData;

        // Each change of this LiveData, observed for the view's lifetime, fills the recent list
        // and sets recentReady.
        liveData = getRecentLiveData();

        if (liveData != null) {
            observer = new PhotoChooserWebRecentObserver(this);
            liveData.observe(getViewLifecycleOwner(), observer);
        }

        loadTags();

        // A search runs only if a query already exists, for example from arguments or restored
        // state; otherwise swapAdapterIfReady does not wait for searchDone.
        if (!TextUtils.isEmpty(mQuery))
        {
            startImageSearch();
        }
    }

    /**
     * Shows the tag progress bar and starts the tag loader, whose results reach tagCallback.
     */
    public final void loadTags() {
        setTagsLoading(true);
        AppHelpers.startLoader(getLoaderManager(), 74661, tagCallback);
    }

    /**
     * With an empty query, the progress bar is hidden and the search loader is destroyed, so no
     * stale results arrive. Otherwise the list scrolls to the top and the existing search loader
     * is reused with loadMore cleared and the new term, or a new loader is started.
     */
    public final void reloadSearch() {
        LoaderManager loaderManager = getLoaderManager();

        if (TextUtils.isEmpty(mQuery)) {
            searchProgressBar.setVisibility(View.GONE);
            loaderManager.destroyLoader(44465);
            return;
        }

        recyclerView.scrollToPosition(0);
        Loader loader = loaderManager.getLoader(44465);

        if (loader instanceof ImageSearchLoader) {
            searchProgressBar.setVisibility(View.VISIBLE);
            ImageSearchLoader searchLoader = (ImageSearchLoader) loader;
            String query = mQuery;
            searchLoader.loadMore = false;
            searchLoader.searchTerm = query;
            searchLoader.forceLoad();
        } else {
            startImageSearch();
        }
    }

    @NonNull
    @Override
    public LoaderManager getLoaderManager() {
        return LoaderManager.getInstance(getActivity() != null ? getActivity() : this);
    }

    /**
     * Runs when tag filtering ends: it marks filterDone, refreshes the first row in the layout
     * manager and tries the adapter swap; it is ignored once the view is gone.
     */
    public final Filter.FilterListener filterListener = new Filter.FilterListener() {
        @Override
        public void onFilterComplete(int count) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || layoutManager == null || recyclerView == null) return;
            filterDone = true;
            layoutManager.onItemsUpdated(recyclerView, 0, 1);

            swapAdapterIfReady();
        }
    };

    public final RetrofitLoader.Callback<ImageSearchAPI.SearchResult> imageCallback = new RetrofitLoader.Callback<ImageSearchAPI.SearchResult>() {

        @Override
        public RetrofitLoader<ImageSearchAPI.SearchResult, ?> getLoader() {
            Context context = getContext();
            return new ImageSearchLoader(context, ImageSearchClient.getClient(context), mTab, mQuery, columnCount);
        }

        @Override
        public void onSuccess(ImageSearchAPI.SearchResult result) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

            // A null result or an empty value list counts as empty and shows the empty view.
            final boolean isEmpty = result == null || UtilsCommon.isEmptyList(result.value);

            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

            // The query is included in the celebrity JSON only on the celebs tab; a null result
            // clears it.
            celebrityJson = result == null ? null : ImageSearchAPI.Celebrity.toJson(result.socialAccount, "celebs".equals(mTab) ? mQuery : null);

            final int resultSize = isEmpty ? 0 : result.value.size();

            // Analytics receive the previous offset before it is replaced. Example: a first page
            // of 50 items sends offset 0, and mResultOffset becomes 50.
            AnalyticsEvent.sendTagSearchEvent(getContext(), mQuery, searchSource, mTab, mResultOffset, resultSize);

            mResultOffset = resultSize;

            if (imageAdapter != null) {
                // The image section is replaced with this result's list; null clears it.
                imageAdapter.diffSetter.setData(result == null ? null : result.value);
            }

            loadingMore = false;
            searchProgressBar.setVisibility(View.GONE);

            // searchDone lets the swap proceed even when this page was empty.
            searchDone = true;

            swapAdapterIfReady();
        }

        // Destroys the search loader so that onStart or a connection change rebuilds it, and shows
        // a snackbar whose action reloads tags and search. searchDone is still set, so the list
        // appears without results.
        @Override
        public void onError(Exception exception) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

            Context context = getContext();
            PhotoChooserWebFragment.this.getLoaderManager().destroyLoader(44465);
            hideKeyboard();

            ErrorHandler.showErrorSnackbar(context, exception, recyclerView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

                    reloadTags();
                    reloadSearch();
                }
            }, false);

            searchProgressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingMore = false;
            searchDone = true;

            swapAdapterIfReady();
        }
    };

    public final RetrofitLoader.Callback<List<ImageSearchAPI.Tag>> tagCallback = new RetrofitLoader.Callback<List<ImageSearchAPI.Tag>>() {

        @Override
        public RetrofitLoader<List<ImageSearchAPI.Tag>, ?> getLoader() {
            // requireContext throws if the fragment is not attached when the loader is built.
            Context context = requireContext();
            return new ImageTagLoader(context, ImageSearchClient.getClient(context), mTab);
        }

        @Override
        public void onSuccess(List<ImageSearchAPI.Tag> tags) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

            setTagsLoading(false);
            tagsLoading = false;

            // When tags and views are ready, filtering by the current field text ends in
            // filterListener, which sets filterDone; otherwise filterDone is set here so the swap
            // is not blocked.
            if (tags != null && tagAdapter != null && searchEditText != null) {
                Editable editable = searchEditText.getText();
                tagAdapter.setData(tags);
                tagAdapter.filter(editable, filterListener);
            } else {
                filterDone = true;

                swapAdapterIfReady();
            }
        }

        @Override
        public void onError(Exception exception) {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

            // The loader is destroyed so that onStart or reloadTags starts a new one, and
            // filterDone lets the list appear without tags.
            setTagsLoading(false);
            getLoaderManager().destroyLoader(74661);
            hideKeyboard();

            filterDone = true;

            swapAdapterIfReady();
        }
    };

    /**
     * Undoes the registrations made in onViewCreated: the keyboard listener, the app bar listener,
     * and the activity's overlay listener, so none of them keeps calling into views that are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardUnregistrar != null)
            ((SimpleUnregistrar) keyboardUnregistrar).unregister();
        if (appBarListener != null && appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarListener);
            appBarLayout = null;
            appBarListener = null;
        }
        if (overlayListener != null) {
            FragmentActivity activity = getActivity();

            if (activity instanceof NewPhotoChooserActivity) {
                NewPhotoChooserActivity fragmentActivity = (NewPhotoChooserActivity) activity;

                // The activity's listener is cleared only if it is this fragment's own, so a
                // listener installed by another fragment is left in place.
                if (fragmentActivity.offsetChangedListener == overlayListener) {
                    fragmentActivity.offsetChangedListener = null;

                    if (fragmentActivity.overlayOffsetListener != null) {
                        fragmentActivity.overlayOffsetListener.offsetChangedListener = null;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_web_fragment, container, false);
    }

    @Override
    public void onPause() {
        flushTagViews();
        tagsViewsCollector.setActive(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        tagsViewsCollector.setActive(true);
    }

    /**
     * Sends the collected tag views unless the activity is a MainActivity whose web banner is not
     * stopped; with no activity, nothing is sent.
     */
    public final void flushTagViews() {
        FragmentActivity activity = getActivity();

        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).getMWebBannerStopped())) {
            tagsViewsCollector.send();
        }
    }

    /**
     * Called by the collector with the batched views, which are forwarded to analytics together
     * with the tab.
     */
    @Override
    public void sendViews(StringBuilder tagsViews) {
        Context context = getContext();

        AnalyticsEvent.webTagsViews(context, tagsViews, mTab);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the field text into the @State field first, so it is current when state is
        // written.
        if (searchEditText != null)
            mCurrentEditText = searchEditText.getText().toString();

        super.onSaveInstanceState(outState);
    }

    /**
     * If a needed loader is missing (no search loader for a non-empty query, or no tag loader) and
     * the network is up, hides error snackbars and reloads both, so loaders destroyed by onError
     * come back when the fragment starts again.
     */
    @Override
    public void onStart() {
        super.onStart();

        LoaderManager loaderManager = getLoaderManager();
        boolean search = !TextUtils.isEmpty(mQuery) && loaderManager.getLoader(44465) == null;
        boolean tags = loaderManager.getLoader(74661) == null;

        if ((search || tags) && UtilsCommon.isNetworkAvailable(getContext())) {
            ErrorHandler.hideSnackbars();

            if (!UtilsCommon.isFragmentDetached(this)) {
                reloadTags();
                reloadSearch();
            }
        }
    }

    /**
     * Reuses the existing tag loader with forceLoad and logs a tags-requested event; if there is
     * none, it starts one through loadTags.
     */
    public final void reloadTags() {
        Loader loader = getLoaderManager().getLoader(74661);

        if (loader instanceof ImageTagLoader) {
            setTagsLoading(true);
            ((ImageTagLoader) loader).forceLoad();

            Context context = getContext();
            AnalyticsEvent.sendTagsRequestedEvent(context, mTab);
        } else {
            loadTags();
        }
    }

    /**
     * Only toggles the progress bar; the tagsLoading field is left unchanged.
     */
    public final void setTagsLoading(boolean tagsLoading) {
        if (tagsProgressBar != null)
            tagsProgressBar.setVisibility(tagsLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the views, adapters and listeners. The order matters: mTab must be set before
     * updateSearchPanelHeight, and searchPanelHeight must be set before the placeholder and
     * overlay that use it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Context context = requireContext();
        final Resources resources = context.getResources();
        PhotoChooserPagerFragment fragment = getParentFragment() instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) getParentFragment() : null;
        // ORed so a loadPending already set by onPageSelected2 is kept.
        loadPending |= fragment != null && fragment.getCurrentChooser() == this;

        // Arguments supply the template, tab and query only on first creation; after recreation
        // the @State values are kept.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mTemplateModel = args.getParcelable(TemplateModel.EXTRA);
            mTab = args.getString("web_tab_iws", "web");
            mQuery = args.getString("web_tab_search_query", "");
        }

        // Also sets celebMode and showCelebCaption from the tab.
        updateSearchPanelHeight(resources);

        overlayContainer = view.findViewById(R.id.overlay_container);
        searchContainer = view.findViewById(R.id.search_edit_text_container);

        // Rounded search background with a 2dp elevation overlay and 4dp corners.
        final MaterialShapeDrawable drawable = MaterialShapeDrawable.createWithElevationOverlay(context, UtilsCommon.dpToPx(2));
        drawable.setCornerSize(UtilsCommon.dpToPx(4));

        searchContainer.setBackground(drawable);

        searchEditText = view.findViewById(R.id.search_edit_text);
        celebsCaption = view.findViewById(R.id.search_edit_celebs_caption);

        // This setText runs before the TextWatcher is added, so it does not clear the query.
        String editText = mCurrentEditText == null ? mQuery : mCurrentEditText;
        searchEditText.setText(editText);

        if (savedInstanceState == null)
            hideKeyboard();

        searchCloseButton = view.findViewById(R.id.search_close_button);
        searchCloseButton.setVisibility(TextUtils.isEmpty(searchEditText.getText()) ? View.GONE : View.VISIBLE);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this))
                    return;

                // The query is cleared first; the setText("") that follows fires the watcher,
                // whose updateQuery("") is then a no-op.
                updateQuery("");
                searchEditText.setText("");
                searchCloseButton.setVisibility(View.GONE);
                setTagsHeaderVisible(true);
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || !hasFocus)
                    return;

                AnalyticsEvent.searchFieldClicked(getContext(), mTab);
            }
        });

        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this))
                    return;

                AnalyticsEvent.searchFieldClicked(getContext(), mTab);
                searchEditText.setCursorVisible(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this))
                    return;

                // Any edit shows the tags header, clears the active query (which drops the results
                // and the search loader) and filters the tags by the new text; a search runs only
                // on submit.
                setTagsHeaderVisible(true);
                updateQuery("");
                tagAdapter.filter(s, filterListener);
                searchCloseButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action with non-blank trimmed text is consumed; any other
                // action returns false and falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this))
                        return false;

                    final String text = searchEditText.getText().toString().trim();

                    if (!TextUtils.isEmpty(text)) {
                        setSearchText(text);
                        // searchSource is set here, so the analytics event in onSuccess
                        // reports "search" as the origin.
                        AnalyticsEvent.tagSearched(getContext(), text, searchSource = "search", mTab);

                        return true;
                    }
                }
                return false;
            }
        });

        searchProgressBar = view.findViewById(R.id.search_progressbar);
        tagsProgressBar = view.findViewById(R.id.tags_progressbar);
        AppHelpers.tintProgressBar(searchProgressBar);
        AppHelpers.tintProgressBar(tagsProgressBar);

        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);

        final int spacing = PhotoChooserImageFragment.computeItemSpacing(recyclerView);
        columnCount = PhotoChooserImageFragment.spanCountForView(recyclerView);
        // Example: 3 columns give a spanCount of 6 in portrait and 3 in landscape.
        spanCount = columnCount * (resources.getBoolean(R.bool.landscape) ? 1 : 2);

        final int gridDivider = resources.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        final boolean includeEdge = false;

        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(columnCount, gridDivider, includeEdge, gridDivider, false, 1));
        layoutManager = new FullSpanGridLayoutManager(context, columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The RecycledViewPool comes from the activity and holds up to 50 image item views.
        final RecyclerView.RecycledViewPool viewPool = activity.getRecycledViewPool();
        viewPool.setMaxRecycledViews(R.layout.photo_chooser_image_item, 50);
        recyclerView.setRecycledViewPool(viewPool);
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.addOnScrollListener(scrollListener);

        // finalFragment may be null; the click handler returns early through
        // isFragmentUnavailable, and the multi-choice callbacks check for null.
        final PhotoChooserPagerFragment finalFragment = fragment;
        // Maps the global position to its group adapter; only selectable recent or web image rows
        // lead to a pick, and every other case falls through to the error toast at the end.
        OnItemClickListener onItemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(@NonNull RecyclerView.ViewHolder viewHolder, View view) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || adapter == null)
                    return;

                if (Utils.isFragmentUnavailable(finalFragment))
                    return;

                int pos = viewHolder.getBindingAdapterPosition();

                if (pos == RecyclerView.NO_POSITION)
                    return;

                GroupRecyclerViewAdapter.PositionInfo info = adapter.findPositionInfo(pos);

                if (info != null && info.localPosition != RecyclerView.NO_POSITION) {

                    GroupAdapter groupAdapter = info.adapter;

                    if (groupAdapter instanceof PhotoChooserRecentAdapter || groupAdapter instanceof PhotoChooserWebImageAdapter) {

                        if (groupAdapter.isSelectable(info.localPosition)) {
                            // The pager is notified before either kind of pick is passed to it.
                            finalFragment.beforeChoose();

                            int itemPosition = info.localPosition;

                            // A recent pick passes the cached file, remote URI, upload size and
                            // celebrity data to the pager.
                            if (groupAdapter instanceof PhotoChooserRecentAdapter) {
                                if (groupAdapter.isSelectable(itemPosition)) {
                                    PhotoChooserRecentAdapter recentAdapter = (PhotoChooserRecentAdapter) groupAdapter;
                                    RecentData recentData = recentAdapter.getItem(itemPosition);

                                    if (recentData != null) {
                                        finalFragment.onRecentPhotoSelected(recentData.sourceUri, recentData.originalSize,
                                                recentData.cacheFile, recentData.remoteUri, recentData.uploadSize, mTab,
                                                ((PhotoChooserViewHolder) viewHolder).icon, itemPosition, recentData.celebrity);
                                    }
                                } else {
                                    Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                                }
                            } else {
                                // A web pick needs the network; offline, the user gets a snackbar
                                // whose action reloads tags and search.
                                if (!UtilsCommon.isNetworkAvailable(context)) {
                                    hideKeyboard();
                                    ErrorHandler.showErrorSnackbar(context, new IOException(), recyclerView, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

                                            reloadTags();
                                            reloadSearch();
                                        }
                                    }, false);
                                } else {
                                    PhotoChooserWebImageAdapter webRecentAdapter = (PhotoChooserWebImageAdapter) groupAdapter;
                                    ImageSearchAPI.SearchItem searchItem = webRecentAdapter.getItem(itemPosition);

                                    // A missing item or an unparsable URL returns without a toast.
                                    Uri uri = searchItem != null ? Utils.parseUriOrNull(searchItem.contentUrl) : null;

                                    if (UtilsCommon.isEmptyUri(uri))
                                        return;

                                    String thumbUrl = searchItem.thumbnailUrl;

                                    // Stores the thumbnail URL under the content URI in
                                    // CacheAndUpload's static map before the URI is handed to the
                                    // pager.
                                    CacheAndUpload.filePaths.put(uri, thumbUrl);

                                    finalFragment.onWebPhotoSelected(Collections.singletonList(uri), ((PhotoChooserViewHolder) viewHolder).icon, mTab, itemPosition, mQuery, celebrityJson);
                                }
                            }
                            // Returning here skips the error toast below.
                            return;
                        }
                    }
                }

                Utils.showToast(activity, R.string.error_io_could_not_open_photo, ToastType.ERROR);
            }
        };


        imageAdapter = new PhotoChooserWebImageAdapter(activity, this, spacing, onItemClickListener);
        // Forwards multi-choice start, count changes and finish to the pager's selection handling,
        // action mode title and FAB.
        MultiChoiceController.OnMultiChoiceListener onMultiChoiceListener = new MultiChoiceController.OnMultiChoiceListener() {
            @Override
            public void onMultiChoiceStarted() {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || finalFragment == null) return;
                finalFragment.onChildFragmentSelected(PhotoChooserWebFragment.this);
            }

            @Override
            public void onSelectionCountChanged(int position) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || finalFragment == null) return;
                ActionMode actionMode = finalFragment.actionMode;
                if (actionMode != null) {
                    actionMode.setTitle(Integer.toString(position));
                }
            }

            @Override
            public void onMultiChoiceFinished() {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || finalFragment == null) return;
                finalFragment.updateFab();
            }

            @Override
            public void onNotSelectable() {
            }
        };
        recentAdapter = new PhotoChooserWebRecentAdapter(activity, this, spacing, savedInstanceState, onItemClickListener, onMultiChoiceListener);
        dividerAdapter = new RecentGalleryDividerAdapter(activity, RecentGalleryDividerAdapter.Type.WEB, false);
        // The placeholder starts at the search panel height; OverlayListener may change it later.
        placeholderAdapter = new PlaceholderAdapter(activity, searchPanelHeight, true);

        // A tapped tag becomes the query through setSearchText and is logged with "tags" as the
        // source.
        tagAdapter = new PhotoChooserWebTagAdapter(this, this, new PhotoChooserWebTagAdapter.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this))
                    return;

                setSearchText(tag);
                AnalyticsEvent.tagSearched(getContext(), tag, searchSource = "tags", mTab);
            }
        });

        // The overscroll row is at least the panel height plus 14dp.
        int placeholderHeightMin = searchPanelHeight + UtilsCommon.dpToPx(14);

        OverscrollAdapter overscrollAdapter = new OverscrollAdapter(activity, placeholderHeightMin);
        // The section order defines the global positions and must match headersReloader: divider,
        // recent, placeholder, tags, images, overscroll.
        final List<GroupAdapter> adapters = new ArrayList<>(6);
        adapters.add(dividerAdapter);
        adapters.add(recentAdapter);
        adapters.add(placeholderAdapter);
        adapters.add(tagAdapter);
        adapters.add(imageAdapter);
        adapters.add(overscrollAdapter);

        adapter = new GroupRecyclerViewAdapter(TAG, adapters);

        // Marks the divider, placeholder, tags header and overscroll rows as full-span
        final Runnable headersReloader = new Runnable() {
            @Override
            public void run() {
                layoutManager.fullSpanPositions.clear();

                // Counts the divider as a row only when recent items exist. Example: 5 recent
                // items, tags shown and 20 images mark positions 0, 6, 7 and 28.
                int position = recentAdapter.getItemCount();

                if (position > 0) {
                    layoutManager.markFullSpan(0);
                    position++;
                }

                layoutManager.markFullSpan(position++);

                if (tagAdapter.showTags) {
                    layoutManager.markFullSpan(position++);
                }

                position += imageAdapter.getItemCount();

                layoutManager.markFullSpan(position);
            }
        };

        // All three sections rerun the full-span marks after their data changes, so the marks
        // follow the shifted positions.
        recentAdapter.onDataChanged = headersReloader;
        tagAdapter.onHeaderChanged = headersReloader;
        imageAdapter.afterUpdate = headersReloader;

        // On NewPhotoChooserActivity, without portrait hold the panel and caption get fixed right
        // margins; with it, an OverlayListener is registered on the activity and its overlay
        // offset listener to adjust those margins as the app bar moves.
        if (activity instanceof NewPhotoChooserActivity) {
            if (!Utils.shouldHoldPortrait(context)) {
                int rightMargin = UtilsCommon.dpToPx(8) + spacing;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) searchContainer.getLayoutParams();
                layoutParams.rightMargin = rightMargin;
                searchContainer.setLayoutParams(layoutParams);
                layoutParams = (ViewGroup.MarginLayoutParams) celebsCaption.getLayoutParams();
                layoutParams.rightMargin = rightMargin;
                celebsCaption.setLayoutParams(layoutParams);
            } else {
                overlayListener = new OverlayListener(spacing);
                NewPhotoChooserActivity fragmentActivity = (NewPhotoChooserActivity) activity;

                fragmentActivity.offsetChangedListener = overlayListener;

                if (fragmentActivity.overlayOffsetListener != null) {
                    fragmentActivity.overlayOffsetListener.offsetChangedListener = overlayListener;
                }
            }
        }

        View am = activity.findViewById(R.id.app_bar_similar);
        // Prefers the app_bar_similar view and otherwise uses app_bar_layout; am is reassigned
        // inside the condition.
        if (am instanceof AppBarLayout || (am = activity.findViewById(R.id.app_bar_layout)) instanceof AppBarLayout) {
            appBarLayout = (AppBarLayout) am;
        } else {
            appBarLayout = null;
        }

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(appBarListener = new AppBarLayout.OnOffsetChangedListener() {
                boolean expandedState = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The bar counts as expanded at offset 0, and the keyboard is hidden only on
                    // the change to expanded.
                    boolean state = verticalOffset == 0;

                    if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;

                    if (state != expandedState) {
                        expandedState = state;

                        if (expandedState)
                            hideKeyboard();
                    }
                }
            });
        }

        keyboardUnregistrar = Utils.registerKeyboardListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // The visibility is recorded even when the fragment is detached, because the
                // assignment comes before the check.
                keyboardVisible = isOpen;
                if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this)) return;
                // When the keyboard opens, the app bar collapses and the list scrolls by the
                // overlay's translation so the search panel reaches the top.
                if (isOpen) {
                    if (appBarLayout != null)
                        appBarLayout.setExpanded(false);

                    final int translationY = (int) overlayContainer.getTranslationY();

                    if (translationY != 0) {
                        recyclerView.smoothScrollBy(0, translationY);
                    }
                }
            }
        });

        // Sets the initial tags header and tries an early swap in case all data is already ready.
        setTagsHeaderVisible(TextUtils.isEmpty(mQuery));
        swapAdapterIfReady();
        // Every connection change reloads tags and search while the fragment is attached.
        ConnectionLiveData.observeConnection(context, this, () -> {
            if (!UtilsCommon.isFragmentDetached(this)) {
                reloadTags();
                reloadSearch();
            }
        });
        updateCaptionAndHint();

        // Only on first creation in celebrity mode is the field prefilled with the template's
        // query, which is then searched.
        if (mTemplateModel != null && savedInstanceState == null && celebMode) {
            String query = mTemplateModel.getCelebModeQuery();

            if (!TextUtils.isEmpty(query)) {
                setSearchText(query);
            }
        }
    }

    /**
     * Tracks whether the app bar has collapsed past offsetLimit, and adjusts the placeholder row
     * height and the search panel's elevation and right margins to match. cachedWidth holds the
     * last searchPanelHeight seen by recalculate.
     */
    public class OverlayListener implements AppBarLayout.OnOffsetChangedListener {

        public int cachedWidth;
        public int maxMargin;
        /**
         * Stays null until the first offset arrives, and update does nothing until then.
         */
        public Boolean collapsed;

        /**
         * The collapsed state last applied to the margins; null forces the next update to apply
         * them again.
         */
        public Boolean lastCollapsed = null;
        public final int offsetLimit;
        public final ViewGroup.MarginLayoutParams searchLayoutParams;
        public final ViewGroup.MarginLayoutParams captionLayoutParams;

        public final int defaultMargin;
        public final int expandedMargin;


        public OverlayListener(int offsetLimit) {
            this.offsetLimit = offsetLimit;

            searchLayoutParams = (ViewGroup.MarginLayoutParams) searchContainer.getLayoutParams();
            captionLayoutParams = (ViewGroup.MarginLayoutParams) celebsCaption.getLayoutParams();

            defaultMargin = UtilsCommon.dpToPx(12);
            expandedMargin = UtilsCommon.dpToPx(8) + offsetLimit;

            recalculate();
        }

        public void update() {
            if (UtilsCommon.isFragmentDetached(PhotoChooserWebFragment.this) || collapsed == null) return;

            boolean noSearchResults;

            // When collapsed with an empty recent list, the placeholder grows to maxMargin;
            // otherwise it equals the panel height. Example: with a 56px panel and offsetLimit 80,
            // it becomes 80px when collapsed with no recents.
            if (collapsed) {
                RecentBaseAdapter recentAdapter = PhotoChooserWebFragment.this.recentAdapter;
                noSearchResults = recentAdapter == null || recentAdapter.getItemCount() == 0;
            } else {
                noSearchResults = false;
            }
            PlaceholderAdapter placeholderAdapter = PhotoChooserWebFragment.this.placeholderAdapter;

            int height = noSearchResults ? maxMargin : cachedWidth;

            // The placeholder is refreshed only when its height actually changes.
            if (placeholderAdapter.itemHeight != height) {
                placeholderAdapter.itemHeight = height;
                placeholderAdapter.refreshAll();
            }

            // The elevation and margins are touched only when the collapsed state changes.
            if (lastCollapsed != null && lastCollapsed == collapsed) return;

            searchContainer.animate().translationZ(collapsed ? UtilsCommon.dpToPx(4) : 0).setDuration(200).start();

            ViewGroup.MarginLayoutParams searchLayoutParams = this.searchLayoutParams;
            ViewGroup.MarginLayoutParams captionLayoutParams = this.captionLayoutParams;
            int margin = collapsed ? expandedMargin : defaultMargin;

            captionLayoutParams.rightMargin = margin;
            searchLayoutParams.rightMargin = margin;

            searchContainer.setLayoutParams(searchLayoutParams);
            celebsCaption.setLayoutParams(captionLayoutParams);

            lastCollapsed = collapsed;
        }

        public void recalculate() {
            // Does nothing while the panel height is unchanged; otherwise it resets lastCollapsed
            // so the next update applies the margins again. The constructor's call goes through
            // whenever the height is not zero.
            if (cachedWidth == searchPanelHeight) return;

            cachedWidth = searchPanelHeight;

            maxMargin = Math.max(searchPanelHeight, offsetLimit);

            lastCollapsed = null;

            update();
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Collapsed once the bar has scrolled further than its height minus offsetLimit.
            // Example: a 200px bar with offsetLimit 16 counts as collapsed when verticalOffset is
            // below -184.
            collapsed = verticalOffset < offsetLimit - appBarLayout.getHeight();

            update();
        }
    }

    /**
     * Derives celebMode and showCelebCaption from the tab and settings, picks the matching panel
     * height, and returns whether that height changed.
     */
    public final boolean updateSearchPanelHeight(Resources resources) {
        int oldHeight = this.searchPanelHeight;

        celebMode = "celebs".equals(mTab);
        showCelebCaption = celebMode && Settings.isPhotoChooserShowCelebCaption(getContext());

        this.searchPanelHeight = resources.getDimensionPixelOffset(showCelebCaption ?
                R.dimen.photo_chooser_search_panel_height_celebs : R.dimen.photo_chooser_search_panel_height);

        return oldHeight != searchPanelHeight;
    }

    /**
     * Does nothing when the query is unchanged, so repeated empty updates from the watcher do not
     * restart the search. Otherwise it sets both query fields, clears the results, hides the empty
     * view, and reloadSearch restarts or destroys the loader.
     */
    public final void updateQuery(String newQuery) {
        if (TextUtils.equals(mQuery, newQuery)) return;

        mQuery = newQuery;
        mCurrentEditText = newQuery;

        if (imageAdapter != null) {
            imageAdapter.diffSetter.setData(null);
            emptyView.setVisibility(View.GONE);
        }

        reloadSearch();
    }

    public final void setTagsHeaderVisible(boolean visible) {
        if (tagAdapter == null || tagAdapter.showTags == visible) return;

        // refreshFrom receives the item count from before the flag flips, and then the full-span
        // marks are recomputed.
        int totalCount = tagAdapter.getItemCount();
        tagAdapter.showTags = visible;
        tagAdapter.refreshFrom(totalCount);
        if (tagAdapter.onHeaderChanged != null) {
            tagAdapter.onHeaderChanged.run();
        }
    }

    /**
     * Attaches the grouped adapter once recent data and tag filtering are done, and also the
     * search when a query exists; until then the list has no adapter. Once it is attached, later
     * calls do nothing.
     */
    public final void swapAdapterIfReady() {
        if (recyclerView == null)
            return;

        // swap adapter when all data is ready
        if (recyclerView.getAdapter() != adapter && recentReady && filterDone) {
            if (TextUtils.isEmpty(mQuery) || searchDone) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public final void updateCaptionAndHint() {
        if (celebsCaption != null) {
            celebsCaption.setVisibility(showCelebCaption ? View.VISIBLE : View.GONE);
        }

        if (searchEditText != null) {
            searchEditText.setHint(celebMode ? R.string.photo_chooser_web_tag_search_celeb : R.string.photo_chooser_web_tag_search);
        }

        // A change in panel height also flows into the overlay's placeholder height and margins.
        if (overlayListener != null) {
            overlayListener.recalculate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers a page that was selected before this point, for example when loadPending was set
        // in onViewCreated.
        if (loadPending)
        {
            startLoading();
        }
    }
}
