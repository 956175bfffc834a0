/*
 * Shows one feed of content as a paged staggered grid with pull-to-refresh, for a single FeedType
 * given in the fragment arguments. onViewCreated reads those arguments, sizes the grid to the
 * screen and puts an optional header adapter in front of the TypedContentAdapter inside one
 * GroupRecyclerViewAdapter. Loading runs through LoaderManager loader 0, which getLoader builds as
 * a FeedLoader; onSuccess and onError then update the adapters, the refresh spinner, the error
 * banner or snackbar, and a parent CompositionFragment when there is one. The scroll listener asks
 * for the next page at the end of the list and drives the clip animations and the sliding tags
 * bar. The flags loading, visible, contentShown and animateScheduled are shared between the
 * callbacks, and the lifecycle methods flush view analytics and stop animations.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.adapters.Enabled;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.adapters.groups.RepostHeaderAdapter;
import com.velvador.photostudio.adapters.groups.TabFeedHeaderAdapter;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.ads.AdCellFetcher;
import com.velvador.photostudio.ads.AdCellHolder$Layout;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.controls.ComboClipAnimator;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FixStaggeredGridLayoutManager;
import com.velvador.photostudio.controls.tutorial.FeedStartTutorialLayout;
import com.velvador.photostudio.events.ConfigSettingsChangedEvent;
import com.velvador.photostudio.events.MixLikeEvent;
import com.velvador.photostudio.exceptions.HighLoadServerResponse;
import com.velvador.photostudio.loaders.FeedLoader;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.FeedResult;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.analytics.ContentUniqueFetcher;
import com.velvador.photostudio.utils.analytics.ContentViewsCollector;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ArgumentsUtils;
import unnamed.ConnectionObserver;
import unnamed.FeedClickListener;
import unnamed.FeedUpdateTask;
import android.text.Html;

public class FeedFragment extends ToolbarFragment implements RetrofitLoader.Callback,
        MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnImageLoadedCallback,
        ContentViewsCollector.SendResolver
{
    public static final String TAG = UtilsCommon.makeTag(FeedFragment.class.getSimpleName());

    /**
     * Shared by every instance; animateTagsVisibility applies it to the tags bar slide.
     */
    public static final Interpolator interpolator = new LinearOutSlowInInterpolator();

    /**
     * The ordinal of each constant is stored in bundles by saveState and read back by
     * restoreState, so reordering the constants changes which type a saved value maps to.
     */
    public enum FeedType
    {
        BEST, RECENT, ME, USER, TRENDING, SERVER, TEASER, CHILDREN, HASHTAG_URL, HASHTAG_BEST,
        HASHTAG_RECENT, SIMILAR, COLLECTION, TAB, EFFECT, CATEGORY;

        public static final String EXTRA = "feed_type";

        /**
         * Codes outside 0..15 fall back to BEST; for example 15 gives CATEGORY, while 16 or -1
         * give BEST.
         */
        public static FeedType create(int code)
        {
            if (code >= 0 && code < FeedType.values().length)
                return FeedType.values()[code];
            else
                return BEST; // default fallback type
        }

        /**
         * A null bundle and a missing key both read as 0, which gives BEST.
         */
        public static FeedType restoreState(Bundle savedInstanceState)
        {
            return create(savedInstanceState != null ? savedInstanceState.getInt(EXTRA, 0) : 0);
        }

        public void saveState(Bundle outState)
        {
            outState.putInt(EXTRA, ordinal());
        }

        /**
         * These strings are what analytics (sendViews, item clicks), CompositionModel and the
         * group adapter name receive; some differ from the constant names, such as ME giving "my"
         * and HASHTAG_BEST giving "tag_top".
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case BEST:
                    return "best";
                case RECENT:
                    return "recent";
                case ME:
                    return "my";
                case USER:
                    return "user";
                case TRENDING:
                    return "trending";
                case SERVER:
                    return "server";
                case TEASER:
                    return "teaser";
                case CHILDREN:
                    return "children";
                case HASHTAG_URL:
                    return "tag_url";
                case HASHTAG_BEST:
                    return "tag_top";
                case HASHTAG_RECENT:
                    return "tag_recent";
                case SIMILAR:
                    return "similar";
                case COLLECTION:
                    return "collection";
                case TAB:
                    return "tab";
                case EFFECT:
                    return "effect";
                case CATEGORY:
                    return "category";
                default:
                    return "recent";
            }
        }

        /**
         * Fixed integer id for each type, passed to TypedContentAdapter in onViewCreated; the
         * values do not follow ordinal order, for example CHILDREN gets 346005 and TRENDING
         * 346006.
         */
        public int getAdapterId()
        {
            switch (this)
            {
                case BEST:
                    return 346001;
                case RECENT:
                    return 346002;
                case ME:
                    return 346003;
                case USER:
                    return 346004;
                case TRENDING:
                    return 346006;
                case SERVER:
                    return 346007;
                case TEASER:
                    return 346008;
                case CHILDREN:
                    return 346005;
                case HASHTAG_URL:
                    return 346017;
                case HASHTAG_BEST:
                    return 346015;
                case HASHTAG_RECENT:
                    return 346016;
                case SIMILAR:
                    return 346010;
                case COLLECTION:
                    return 346011;
                case TAB:
                    return 346012;
                case EFFECT:
                    return 346013;
                case CATEGORY:
                    return 346014;
                default:
                    return 346100;
            }
        }
    }

    /**
     * Stored both in the fragment arguments and in Icepick state; it is written to a Parcel as its
     * ordinal.
     */
    public enum FeedMode implements Parcelable
    {
        ALL, EXCLUSIVE;

        public static final String TAG = UtilsCommon.makeTag(FeedMode.class.getSimpleName());
        public static final String EXTRA = TAG;

        /**
         * Unlike FeedType.create, out-of-range codes give null, so callers must handle a null
         * mode; null is also the mode newHashtagInstance passes on.
         */
        public static FeedMode create(int code)
        {
            if (code >= 0 && code < FeedMode.values().length)
                return FeedMode.values()[code];
            else
                return null; // default fallback type
        }

        /**
         * Returns an ALL or EXCLUSIVE human readable string.
         */
        @Override
        public String toString() {
            return this == ALL ? "all" : "exclusive";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes only the ordinal; CREATOR indexes values() with it, so both sides depend on the
         * constant order.
         */
        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeInt(ordinal());
        }


        /**
         * Both createFromParcel overloads read the same single int and ignore the class loader.
         */
        public static final ClassLoaderCreator<FeedMode> CREATOR = new ClassLoaderCreator<FeedMode>()
        {
            @Override
            public FeedMode createFromParcel(Parcel source)
            {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode createFromParcel(Parcel source, ClassLoader loader)
            {
                return FeedMode.values()[source.readInt()];
            }

            @Override
            public FeedMode[] newArray(int size)
            {
                return new FeedMode[size];
            }
        };
    }

    /**
     * Implemented by a parent fragment; onSuccess calls it with the size of the list each time a
     * result with a list arrives.
     */
    public interface FeedChangedListener
    {
        void onFeedChanged(FeedType feedType, int itemCount);
    }

    /**
     * Rejects USER and CHILDREN; this factory always stores uid 0, and getLoader passes that uid
     * to FeedLoader (and TAB uses it as the content id).
     */
    public static FeedFragment newInstance(FeedType feedType, FeedMode mode)
    {
        if (feedType == FeedType.USER || feedType == FeedType.CHILDREN)
            throw new IllegalArgumentException("feedType");

        FeedFragment fragment = new FeedFragment();

        Bundle args = new Bundle();
        feedType.saveState(args);
        // The mode may be null; onViewCreated copies it into mFeedMode only on first creation.
        args.putParcelable(FeedMode.EXTRA, mode);
        args.putInt(Intent.EXTRA_UID, 0);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The hashtag is set both on the field and in the arguments; the field is lost when the
     * fragment is recreated, but getLoader refills it from "extra_hashtag" whenever it is empty.
     */
    public static FeedFragment newHashtagInstance(FeedType feedType, String hashtag, String hashtagUrl,
                                                  boolean celebMode, String celebQuery)
    {
        FeedFragment fragment = newInstance(feedType, null);
        fragment.hashtag = hashtag;
        Bundle args = fragment.getArguments();
        args.putString("extra_hashtag", hashtag);
        args.putString("extra_hashtag_url", hashtagUrl);
        args.putBoolean("is_celeb_mode", celebMode);
        args.putString("celeb_query", celebQuery);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the optional header adapter followed by typedContentAdapter; the item click handler
     * maps global positions back through it.
     */
    public GroupRecyclerViewAdapter groupAdapter;
    public RepostHeaderAdapter repostHeaderAdapter;
    public LayoutAdapter layoutAdapter;
    public TabFeedHeaderAdapter tabHeaderAdapter;
    public TypedContentAdapter typedContentAdapter;
    public FeedType feedType;
    public boolean activityCreated;
    /**
     * The loader returned by the last startLoader call; onPageSelected2 compares it with loader 0
     * to decide whether to restart, and onError and setFeedMode reset it to null.
     */
    public Loader loader;
    /**
     * Start offset of the refresh spinner captured in onViewCreated before any padding is applied;
     * updatePadding adds the top padding to it.
     */
    public int refreshOffset;
    public boolean showTagsInFeeds;
    public boolean showFeedTopBanner;
    public int userId;
    /**
     * Tri-state: null while reloadFeed runs, TRUE after onSuccess, and in onError true only when
     * the adapter still holds items.
     */
    public Boolean loadSucceeded;
    public ComboClipAnimator comboClipAnimator;
    public View tagsContainer;
    public ViewPropertyAnimatorCompat tagsAnimator;
    /**
     * tagsVisible is the current slide state toggled by animateTagsVisibility, while tagsShown
     * says whether a TAB feed has tags at all and is set in onSuccess.
     */
    public boolean tagsVisible;
    public boolean tagsShown;
    /**
     * On recreation onViewCreated does not reread these three from the arguments, so the values
     * kept in saved state are not overwritten.
     */
    @State
    public String mCelebQuery;
    @State
    public FeedMode mFeedMode;
    @State
    public boolean mIsCelebMode;
    public View highLoadContainer;
    public EmptyRecyclerView recyclerView;
    public View emptyView;
    public SwipeRefreshLayout refreshLayout;
    public StaggeredGridLayoutManager layoutManager;

    /**
     * Runs refreshTask and animateTask on the main thread; onStop removes refreshTask, and
     * scrolling into the idle state removes a pending animateTask.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the id of each item whose image loaded, keyed by feed type; this fragment is its
     * SendResolver, so batched ids come back through sendViews.
     */
    public final ContentViewsCollector<FeedType, Long> viewsCollector =
            new ContentViewsCollector<>(200, "combos_collector", this, false);

    public String hashtag = null;
    public long templateId = -1L;
    /**
     * Set when a next page is forced from the scroll listener and cleared in onSuccess and
     * onError, so reaching the end again does not request the same page twice.
     */
    public boolean loading = false;

    // blocks too frequent item clicks
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    /**
     * scrolledDistance adds up downward scrolling and is clamped at 0; tagsHeight is read once
     * from resources; lastPositions is reused between calls.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        public int scrolledDistance;
        public Integer tagsHeight;
        public int[] lastPositions;

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState)
        {
            // A null animator means updateAnimator has turned clip animation off for this feed.
            if (comboClipAnimator == null || UtilsCommon.isDead(FeedFragment.this))
                return;

            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            // While the parent's tutorial popup exists, stopping the scroll does not restart
            // clips.
            if (idle && hasTutorialPopup())
                return;
            if (idle)
            {
                // The flag is set before removing the delayed animateTask, so scheduleAnimation
                // will not post another one while clips start right away.
                animateScheduled = true;
                handler.removeCallbacks(animateTask);
                comboClipAnimator.startFocusedClips(layoutManager, recyclerView);
            }
            else
            {
                // stop all running clips while scrolling
                ComboClipAnimator animator = comboClipAnimator;
                ComboClipAnimator.nextClipTime = 0L;
                for (TypedContentAdapter.FxDocItemHolder holder : animator.mClipAnimatingItems)
                    holder.playStopAnimation();
                animator.mClipAnimatingItems.clear();
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy)
        {
            if (UtilsCommon.isDead(FeedFragment.this))
                return;
            // Reallocated only when the span count changes; with 2 columns the array has 2 slots.
            if (lastPositions == null || lastPositions.length != layoutManager.getSpanCount())
                lastPositions = new int[layoutManager.getSpanCount()];
            layoutManager.findLastVisibleItemPositions(lastPositions);
            // Each span reports its own last visible position; the largest is the last visible
            // item overall, for example spans [10, 12] give 12.
            int lastVisibleItem = FixStaggeredGridLayoutManager.findMaxValue(lastPositions);

            if (lastVisibleItem != RecyclerView.NO_POSITION)
            {
                final int totalItemCount = typedContentAdapter.getItemCount();
                // With 30 items the next page is requested once item 29 or beyond is visible; the
                // count check keeps an empty list from triggering a load.
                if (totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1)
                {
                    // load the next page when the end of the list is reached
                    LoaderManager manager = LoaderManager.getInstance(FeedFragment.this);
                    // Busy if this fragment already forced a page or loader 0 is running and
                    // started.
                    boolean isLoading = loading || (manager.hasRunningLoaders()
                            && manager.getLoader(0) != null && manager.getLoader(0).isStarted());
                    Loader currentLoader;
                    if (!isLoading && (currentLoader = LoaderManager.getInstance(FeedFragment.this).getLoader(0)) != null)
                    {
                        // A FeedLoader fetches the next page in place through needNextPage and
                        // forceLoad, and stops once lastPageEmpty is set; any other loader is
                        // replaced by a fresh one through startLoader.
                        if (currentLoader instanceof FeedLoader)
                        {
                            FeedLoader feedLoader = (FeedLoader)currentLoader;
                            if (!feedLoader.lastPageEmpty)
                            {
                                feedLoader.needNextPage = true;
                                feedLoader.forceLoad();
                                loading = true;
                                refreshLayout.setRefreshing(true);
                            }
                        }
                        else
                            startLoader();
                    }
                }
            }

            // Distance is tracked only for vertical movement and only when a parent
            // CompositionFragment or this fragment's own tags bar needs it.
            if (dy != 0 && (getParentFragment() instanceof CompositionFragment || tagsShown))
            {
                // Once the list is back at the top the distance resets, so the tags bar shows
                // again.
                if (!view.canScrollVertically(-1))
                    scrolledDistance = 0;
                else
                    scrolledDistance = Math.max(0, scrolledDistance + dy);
                if (tagsHeight == null)
                    tagsHeight = view.getResources().getDimensionPixelOffset(R.dimen.tags_list_height);

                // Tags show within the first tagsHeight pixels or on any upward scroll, while the
                // banner depends on distance alone; with tagsHeight 48, distance 100 and dy -5 the
                // tags show and the banner hides. A page that is not visible leaves the parent's
                // shared bars alone.
                if (getParentFragment() instanceof CompositionFragment)
                {
                    if (!visible)
                        return;
                    ((CompositionFragment)getParentFragment()).setTagsVisible(
                            scrolledDistance <= tagsHeight || dy < 0);
                    ((CompositionFragment)getParentFragment()).setTopBannerVisible(
                            scrolledDistance <= tagsHeight);
                }
                else
                {
                    boolean show = (scrolledDistance <= tagsHeight || dy < 0);
                    animateTagsVisibility(show);
                }
            }
        }
    };

    /**
     * Together with animateScheduled these gate scheduleAnimation: the page must be selected and
     * at least one image must have loaded.
     */
    public boolean visible = false;
    public boolean contentShown = false;
    public boolean animateScheduled = false;

    /**
     * Retries onPageSelected2 after a delay while the activity's full-screen loading view covers
     * the page; it checks isDead because it runs later.
     */
    public final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run() {
            if (UtilsCommon.isDead(FeedFragment.this))
                return;

            onPageSelected2();
        }
    };

    /**
     * Posted by scheduleAnimation with a 1000 ms delay and removed when scrolling becomes idle.
     */
    public final Runnable animateTask = new FeedUpdateTask(this);

    @Override
    public void onPageDeselected()
    {
        visible = false;
        animateScheduled = false;
        if (comboClipAnimator != null)
            comboClipAnimator.stopAll();
    }

    @Override
    public RetrofitLoader<FeedResult, CompositionAPI> getLoader()
    {
        Bundle args = getArguments();
        Context context = getContext();
        int uid = args.getInt(Intent.EXTRA_UID);
        String legacyId = args.getString("legacy_id");
        // The hashtag URL is passed only for HASHTAG_URL feeds, and null otherwise.
        String hashtagUrl = feedType == FeedType.HASHTAG_URL ? args.getString("extra_hashtag_url") : null;
        // TAB feeds use the uid argument as the content id; otherwise a parent CompositionFragment
        // supplies "content_id", and -1 means none.
        int contentId = -1;
        // a parent CompositionFragment passes its content id
        if (feedType == FeedType.TAB)
            contentId = uid;
        else if (getParentFragment() instanceof CompositionFragment)
        {
            CompositionFragment feedParent = (CompositionFragment)getParentFragment();
            if (feedParent.getArguments() != null)
                contentId = feedParent.getArguments().getInt("content_id", -1);
        }
        // Hashtag feeds send the literal "hashtag"; TAB and CATEGORY use this fragment's
        // "legacy_id"; other feeds take the parent's "legacy_id" or stay null.
        String feedLegacyId = null;
        if (feedType == FeedType.HASHTAG_BEST || feedType == FeedType.HASHTAG_RECENT || feedType == FeedType.HASHTAG_URL)
            feedLegacyId = "hashtag";
        else if (feedType == FeedType.TAB || feedType == FeedType.CATEGORY)
            feedLegacyId = legacyId;
        else if (getParentFragment() instanceof CompositionFragment)
        {
            CompositionFragment feedParent = (CompositionFragment)getParentFragment();
            if (feedParent.getArguments() != null)
                feedLegacyId = feedParent.getArguments().getString("legacy_id");
        }
        // Filled only when empty, so a hashtag set by newHashtagInstance is kept.
        if (TextUtils.isEmpty(this.hashtag))
            this.hashtag = args.getString("extra_hashtag", "");

        // -1 marks a template id that has not been read yet; once set it is not read from the
        // arguments again.
        if (this.templateId == -1L)
            this.templateId = args.getLong("extra_legacy_id", -1L);

        return new FeedLoader(context, RestClient.getClient(context), feedType, uid, contentId, feedLegacyId,
                this.hashtag, hashtagUrl, this.templateId, mFeedMode);
    }

    @Override
    public void onPageSelected2()
    {
        if (UtilsCommon.isDead(this))
            return;
        visible = true;
        // restart loading if the current loader is not the one started here
        if (activityCreated)
        {
            Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
            if (currentLoader == null || currentLoader != this.loader)
                startLoader();
        }

        FragmentActivity activity = getActivity();
        // The activity reports loading while its full-screen loading view is shown.
        View fullscreenLoading = activity instanceof ToolbarActivity
                ? ((ToolbarActivity)activity).getFullscreenLoading() : null;
        if (fullscreenLoading != null && fullscreenLoading.getVisibility() == View.VISIBLE
                && recyclerView != null)
        {
            // Checks again every 500 ms through refreshTask until the full-screen loading view is
            // gone; animation is not scheduled in the meantime.
            handler.postDelayed(refreshTask, 500L);
            return;
        }
        scheduleAnimation();
    }

    @Override
    public void onImageLoaded(RecyclerView.ViewHolder holder, long itemId, boolean success)
    {
        if (UtilsCommon.isDead(this) || !success)
            return;
        contentShown = true;
        viewsCollector.add(feedType, itemId);
        if (getParentFragment() instanceof TypedContentAdapter.OnImageLoadedCallback)
            ((TypedContentAdapter.OnImageLoadedCallback)getParentFragment()).onImageLoaded(holder, itemId, success);
        scheduleAnimation();
    }

    @Override
    public void onSuccess(Object result)
    {
        FeedResult data = (FeedResult) result;
        if (UtilsCommon.isDead(this))
            return;

        // Set before the items are checked, so a result without a list still counts as success.
        loadSucceeded = Boolean.TRUE;
        List<TypedContent> items = null;
        if (data != null)
            items = data.getList();

        // The builder cell is shown only when the result has items.
        if (layoutAdapter != null)
            layoutAdapter.setVisible(!UtilsCommon.isEmpty(items));
        // Runs first so that a SERVER feed is replaced by its real type before the feedType checks
        // below.
        resolveServerFeedType();

        // Hides any banner left by an earlier high-load error; the empty view is attached only
        // here, so the placeholder cannot appear before the first result.
        highLoadContainer.setVisibility(View.GONE);
        recyclerView.setEmptyView(emptyView);
        if (!UtilsCommon.isDead(this) && items != null)
        {
            // For reposts the header receives the original author from the loader, and the toolbar
            // share item is made visible.
            if (feedType == FeedType.CHILDREN && repostHeaderAdapter != null && items.size() > 0) {
                Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
                CompositionAPI.User featuredUser = null;
                if (currentLoader != null && currentLoader instanceof FeedLoader)
                    featuredUser = ((FeedLoader)currentLoader).originalAuthor;
                int prevUserCount = repostHeaderAdapter.getItemCount();
                repostHeaderAdapter.user = featuredUser;
                repostHeaderAdapter.refreshFrom(prevUserCount);

                Menu m = ((ToolbarActivity) requireActivity()).getToolbarMenu();
                if (m != null)
                {
                    MenuItem item = m.findItem(R.id.menu_share);
                    if (item != null)
                        item.setVisible(true);
                }
            } else if (feedType == FeedType.TAB && tabHeaderAdapter != null && items.size() > 0) {
                Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
                Content.Screen.HeaderOptions headerOptions = null;
                if (currentLoader != null && currentLoader instanceof FeedLoader)
                    headerOptions = ((FeedLoader)currentLoader).headerOptions;
                int prevUserCount = tabHeaderAdapter.getItemCount();
                tabHeaderAdapter.headerOptions = headerOptions;
                tabHeaderAdapter.refreshFrom(prevUserCount);
            }

            typedContentAdapter.setItems(items);
            final boolean hasTutorial = hasTutorialPopup();
            // The highlights need the rects of the new cells, so they are drawn after the next
            // layout pass; the listener removes itself after its first call.
            if (hasTutorial)
            {
                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                if (observer != null && observer.isAlive())
                {
                    // locate end of layout pass
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (getParentFragment() instanceof CompositionFragment)
                            {
                                CompositionFragment parent = (CompositionFragment)getParentFragment();
                                PopupWindow popup = parent.tutorialPopup;
                                if (popup != null && popup.isShowing())
                                {
                                    ArrayList<Rect> bounds = parent.getFxItemRects();
                                    if (!UtilsCommon.isEmpty(bounds))
                                    {
                                        FeedStartTutorialLayout layout = (FeedStartTutorialLayout)parent.tutorialPopup.getContentView();
                                        layout.showHighlights((ToolbarActivity) parent.requireActivity(), bounds);
                                    }
                                }
                            }
                            AppHelpers.removeOnGlobalLayoutListener(recyclerView, observer, this);
                        }
                    });
                }
            }
            if (getParentFragment() instanceof FeedChangedListener)
                ((FeedChangedListener) getParentFragment()).onFeedChanged(feedType, items.size());
        }
        // Cleared even when the result had no list, so the spinner never stays on after success.
        loading = false;
        refreshLayout.setRefreshing(false);
        // The parent shows the feed only when this page is its selected feed and items arrived.
        if (getParentFragment() instanceof CompositionFragment && !UtilsCommon.isEmpty(items) &&
                isSelectedInComposition())
            ((CompositionFragment)getParentFragment()).showFeed();

        // A TAB feed shows tags only when the adapter has items and the loader gave a tags URL;
        // padding and container visibility change only when that answer changes, and a first show
        // slides the bar in.
        if (feedType == FeedType.TAB)
        {
            String tagsUrl = null;
            if (items != null && items.size() > 0)
            {
                Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
                if (currentLoader != null && currentLoader instanceof FeedLoader)
                    tagsUrl = ((FeedLoader)currentLoader).tagsUrl;
            }
            boolean hasTags = typedContentAdapter != null && typedContentAdapter.getItemCount() > 0 &&
                            !TextUtils.isEmpty(tagsUrl);
            if (tagsShown != hasTags)
            {
                tagsShown = hasTags;
                updatePadding(hasTags, false);
                if (!UtilsCommon.isDead(this) && tagsContainer != null)
                    tagsContainer.setVisibility(tagsShown ? View.VISIBLE : View.GONE);
                if (tagsShown)
                    animateTagsVisibility(true);
            }
        }
    }

    public void animateTagsVisibility(boolean show)
    {
        View view = tagsContainer;
        if (view != null && tagsVisible != show)
        {
            tagsVisible = show;
            ViewPropertyAnimatorCompat animator = tagsAnimator;
            if (animator == null)
            {
                animator = ViewCompat.animate(view);
                animator.setDuration(200L);
                animator.setInterpolator(interpolator);
            }
            else
                animator.cancel();
            tagsAnimator = animator;
            animator.translationY(show ? 0.0F : -tagsContainer.getHeight());
            animator.start();
        }
    }

    /**
     * SERVER stands until the loader reports the real type, or
     * CompositionFragment.fallbackFeedType when loader 0 is not a FeedLoader; the type is written
     * back into the arguments so recreation restores it, and a parent still on the SERVER page
     * switches to it.
     */
    public final void resolveServerFeedType()
    {
        if (feedType == FeedType.SERVER)
        {
            FeedType resolvedType = CompositionFragment.fallbackFeedType;
            Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
            if (currentLoader != null && currentLoader instanceof FeedLoader)
                resolvedType = ((FeedLoader)currentLoader).feedType;
            if (getArguments() != null)
                resolvedType.saveState(getArguments());
            feedType = resolvedType;

            if (getParentFragment() instanceof CompositionFragment)
            {
                CompositionFragment f = (CompositionFragment) getParentFragment();
                CompositionFragment.serverFeedType = resolvedType;
                if (f.mPage == FeedType.SERVER) {
                    f.mPage = resolvedType;
                    f.selectFeedType(resolvedType);
                }
            }
        }
    }

    @Override
    public void onError(Exception error)
    {
        if (UtilsCommon.isDead(this))
            return;
        Context context = getContext();
        resolveServerFeedType();
        LoaderManager.getInstance(this).destroyLoader(0);
        loader = null;

        // The error is shown only when nothing is displayed; with items already on screen
        // loadSucceeded stays true and only the snackbar appears.
        boolean showError = typedContentAdapter.getItemCount() == 0;
        loadSucceeded = !showError;

        // The high-load web banner needs an empty list, a network connection and a
        // HighLoadServerResponse; any other case gets the snackbar with a retry listener.
        if (showError && UtilsCommon.isNetworkAvailable(context)
                && error instanceof HighLoadServerResponse)
        {
            // Show web banner from exception data
            highLoadContainer.setVisibility(View.VISIBLE);
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.highLoadContainer);
            HighLoadWebBannerFragment bannerFragment;
            // An existing banner fragment from an earlier error is reused instead of adding a
            // second one; commitAllowingStateLoss lets the add proceed even after state was saved.
            if (fragment instanceof HighLoadWebBannerFragment)
                bannerFragment = (HighLoadWebBannerFragment) fragment;
            else
            {
                bannerFragment = new HighLoadWebBannerFragment();
                Bundle args = new Bundle();
                args.putParcelable(Banner.EXTRA, new Banner("highload", context));
                bannerFragment.setArguments(args);
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.highLoadContainer, bannerFragment, HighLoadWebBannerFragment.TAG);
                transaction.commitAllowingStateLoss();
            }

            // Assigned again on each error, so the callback captures the latest error and context.
            bannerFragment.callback = new HighLoadWebBannerFragment.Callback() {
                @Override
                public void onError() {
                    // The banner can't be shown: fall back to the snackbar with its retry action.
                    if (UtilsCommon.isFragmentInactive(FeedFragment.this))
                        return;
                    highLoadContainer.setVisibility(View.GONE);
                    ErrorHandler.showErrorSnackbar(context, error, recyclerView,
                        new FeedClickListener(FeedFragment.this), true);
                }

                @Override
                public void onRetry() {
                    // Retry reloads only while the fragment is still active.
                    if (!UtilsCommon.isFragmentInactive(FeedFragment.this))
                        reloadFeed();
                }
            };
        }
        else
        {
            highLoadContainer.setVisibility(View.GONE);
            ErrorHandler.showErrorSnackbar(context, error, recyclerView,
                new FeedClickListener(this), true);
        }

        refreshLayout.setRefreshing(false);
        loading = false;

        // Only when this is the parent's selected feed and nothing is shown does the parent mark
        // the feed inactive and refresh its layout and toolbar.
        if (getParentFragment() instanceof CompositionFragment && isSelectedInComposition()
                && showError)
        {
            CompositionFragment parent = (CompositionFragment) getParentFragment();
            parent.feedActive = false;
            parent.updateLayout();
            parent.updateToolbarState();
        }
    }

    /**
     * Sets the placeholder text and icon by feed type, and exclusive mode changes the texts for
     * USER and ME; types not listed keep the layout's default text.
     */
    public final void updateEmptyView()
    {
        if (UtilsCommon.isDead(this) || emptyView == null)
            return;
        TextView textEmpty = emptyView.findViewById(android.R.id.text1);
        if (textEmpty == null)
            return;
        final Context c = getContext();
        boolean exclusive = mFeedMode == FeedMode.EXCLUSIVE;
        switch (feedType)
        {
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
                textEmpty.setText(R.string.search_posts_not_found);
                break;
            case CHILDREN:
                textEmpty.setText(R.string.mixes_reposts_empty);
                textEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                break;
            case USER:
                textEmpty.setText(Html.fromHtml(getString(exclusive ? R.string.mixes_empty_user_exclusive
                        : R.string.mixes_empty_user)));
                textEmpty.setCompoundDrawablesWithIntrinsicBounds(0, exclusive ? 0 : R.drawable.ic_sad, 0, 0);
                // In non-exclusive mode tapping the USER placeholder finishes the activity.
                textEmpty.setOnClickListener(exclusive ? null : new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (UtilsCommon.isDead(FeedFragment.this))
                            return;
                        getActivity().finish();
                    }
                });
                break;
            case ME:
                textEmpty.setText(Html.fromHtml(Utils.getStringWithAppName(getResources(),
                        exclusive ? R.string.mixes_empty_me_exclusive : R.string.mixes_empty_me1)));
                textEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_smile, 0, 0);
                TextView textEmpty2 = emptyView.findViewById(android.R.id.text2);
                // The second ME line is hidden in exclusive mode; tapping it opens the main
                // activity's tab with CLEAR_TOP and SINGLE_TOP, so an existing instance is brought
                // forward rather than stacked.
                textEmpty2.setVisibility(exclusive ? View.GONE : View.VISIBLE);
                textEmpty2.setText(Html.fromHtml(getString(R.string.mixes_empty_me2)));
                textEmpty2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UtilsCommon.isDead(FeedFragment.this))
                            return;
                        Activity a = getActivity();
                        Intent intent = MainActivity.createTabIntent(a, 1000, null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        a.startActivity(intent);
                    }
                });

                // The ME placeholder button uses the same isRecentlyPaused guard as the builder
                // cell, so a tap right after a pause does not launch the constructor.
                if (Settings.isShowConstructorNewUiProfile(c)) {
                    View button = emptyView.findViewById(android.R.id.button1);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (UtilsCommon.isDead(FeedFragment.this) || isRecentlyPaused())
                                return;
                            markLaunched();
                            AnalyticsEvent.logComboBuilderOpened(c, "profile", null);
                            startActivity(ConstructorActivity.createIntent(c));
                        }
                    });
                }
                break;
            case COLLECTION:
                textEmpty.setText(R.string.profile_collection_star_hint);
                textEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_add_to_collection_empty, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the spinner on before starting and keeps the returned loader for the comparison in
     * onPageSelected2.
     */
    public final void startLoader()
    {
        refreshLayout.setRefreshing(true);
        loader = AppHelpers.startLoader(LoaderManager.getInstance(this), 0, this);
    }

    public final boolean isSelectedInComposition()
    {
        return getParentFragment() instanceof CompositionFragment &&
                ((CompositionFragment)getParentFragment()).getCurrentFeedType() == feedType;
    }

    /**
     * By precedence this is (not BEST, TRENDING or RECENT) or selected; so TAB always auto-loads,
     * while RECENT does only when it is the parent's current feed.
     */
    public final boolean shouldAutoLoad()
    {
        FeedType type = feedType;
        return type != FeedType.BEST && type != FeedType.TRENDING && type != FeedType.RECENT
                || isSelectedInComposition();
    }

    /**
     * True whenever the parent holds a popup object, whether or not it is showing.
     */
    public final boolean hasTutorialPopup()
    {
        return getParentFragment() instanceof CompositionFragment &&
                ((CompositionFragment)getParentFragment()).tutorialPopup != null;
    }

    @Override
    public void sendViews(StringBuilder ids)
    {
        String tag = null;
        switch (feedType)
        {
            case USER:
            case CHILDREN:
            case TAB:
            case CATEGORY:
                tag = Long.toString(userId);
                break;
            case HASHTAG_URL:
            case HASHTAG_BEST:
            case HASHTAG_RECENT:
                tag = hashtag;
                break;
            default:
                break;
        }
        Context context = getContext();
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder params = EventParams.builder();
        params.putObject("feedType", feedType.toString());
        params.putObject("tag", tag);
        params.putObject("idList", ids);
        manager.sendEvent("composition_views", params.getParams());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigSettingsChangedEvent event)
    {
        if (UtilsCommon.isDead(this))
            return;
        updateTagsSettings();
        updateAnimator();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(MixLikeEvent event)
    {
        if (UtilsCommon.isDead(this))
            return;
        // remove sticky event
        EventBus.getDefault().removeStickyEvent(event);

        // Looks for the first DocModel with the liked photo's id and copies the new like state and
        // count into it.
        boolean gotOnce = false;
        int positionToChange = -1;
        long id = event.photoId;
        if (typedContentAdapter != null)
        {
            for (int i = 0; i < typedContentAdapter.getItemCount(); ++i)
            {
                TypedContent model = typedContentAdapter.getItem(i);
                if (model instanceof DocModel && ((DocModel) model).doc.id == id) {
                    positionToChange = i;
                    ((DocModel) model).doc.setMeLiked(event.liked);
                    ((DocModel) model).doc.likes = event.likeCount;
                    gotOnce = true;
                    break;
                }
            }
        }

        ContentResolver resolver = getContext().getContentResolver();
        // Refreshes just the changed row when the stored position still holds that id; otherwise
        // it falls back to refreshFrom with the full item count.
        if (typedContentAdapter != null)
        {
            // refresh adapter
            if (typedContentAdapter.getItemCount() > positionToChange
                    && typedContentAdapter.getItemId(positionToChange) == id)
                typedContentAdapter.refreshItem(positionToChange);
            else
                typedContentAdapter.refreshFrom(typedContentAdapter.getItemCount());
        }
        // Refresh cursor
        if (resolver != null)
        {
            ContentObserver observer = null;
            // When the item was found locally, the loader's own observer is passed as the origin
            // of the change, so ContentResolver does not report the change back to it unless that
            // observer asks for self-notifications.
            if (gotOnce && !UtilsCommon.isDead(this))
            {
                Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
                if (currentLoader != null && currentLoader instanceof FeedLoader)
                    observer = ((FeedLoader)currentLoader).observer2;
            }
            resolver.notifyChange(Utils.buildContentUri("d/" + id), observer);
        }
    }

    /**
     * loadSucceeded is cleared to null while reloading; an existing FeedLoader restarts from the
     * first page with its changed-doc set cleared, and otherwise a new loader starts.
     */
    public final void reloadFeed()
    {
        if (UtilsCommon.isDead(this))
            return;

        loadSucceeded = null;
        highLoadContainer.setVisibility(View.GONE);

        Loader currentLoader = LoaderManager.getInstance(this).getLoader(0);
        if (currentLoader instanceof FeedLoader)
        {
            refreshLayout.setRefreshing(true);
            FeedLoader typedLoader = (FeedLoader) currentLoader;
            typedLoader.needNextPage = false;
            typedLoader.changedDocIds.clear();
            typedLoader.forceLoad();
        }
        else
            startLoader();

        // TAB feeds also ask the tags list fragment to load its tags if needed.
        if (feedType == FeedType.TAB) {
            Fragment list = getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG);
            if (list instanceof TagsListFragment)
                ((TagsListFragment) list).loadTagsIfNeeded();
        }
    }

    /**
     * Clip animation is only for BEST, TRENDING and RECENT with the setting on, and it follows the
     * system animator duration scale, which falls back to 1 when it can't be read.
     */
    public final void updateAnimator()
    {
        Context c = requireContext();
        float durationScale;
        boolean blockOnView;
        if (feedType != FeedType.BEST && feedType != FeedType.TRENDING && feedType != FeedType.RECENT
                || !Settings.isAnimateFeedBeforeAfter(c)) {
            durationScale = 1.0F;
            blockOnView = false;
        } else {
            try {
                durationScale = android.provider.Settings.Global.getFloat(c.getContentResolver(),
                        "animator_duration_scale", 1.0F);
            }
            catch (Throwable e) {
                Log.w(Utils.TAG, "getAnimatorDurationScale", e);
                durationScale = 1.0F;
            }
            // animations are off when the system scale is zero
            blockOnView = durationScale > 0.0F;
        }

        // These are static, so the values apply to the animators of every feed.
        if (blockOnView)
        {
            int count = Settings.getAnimateFeedBeforeAfterCount(c);
            boolean reverse = Settings.isAnimateFeedBeforeAfterToRight(c);
            float minVisibleFraction = Settings.getAnimateFeedBeforeAfterVisiblePercent(c);
            ComboClipAnimator.speedFactor = durationScale;
            // A count of 0 or less means no limit on repeats.
            ComboClipAnimator.maxRepeatCount = count <= 0 ? Integer.MAX_VALUE : count;
            ComboClipAnimator.reverseDirection = reverse;
            // Fractions outside (0, 1] fall back to 0.3: 1.5 gives 0.3 and 0.5 stays 0.5; NaN also
            // gives 0.3, since every comparison with NaN is false.
            ComboClipAnimator.minVisibleFraction = !(minVisibleFraction > 0.0F) || !(minVisibleFraction <=
                    1.0F) ? 0.3F : minVisibleFraction;
        }

        // The animator is created on first need and stopped and dropped once animation is turned
        // off.
        if (blockOnView && comboClipAnimator == null)
            comboClipAnimator = new ComboClipAnimator();
        else if (!blockOnView && comboClipAnimator != null)
        {
            comboClipAnimator.stopAll();
            comboClipAnimator = null;
        }
    }

    /**
     * Applies only to the three main feeds; padding changes only when either setting differs from
     * the stored flags.
     */
    public final void updateTagsSettings()
    {
        if (UtilsCommon.isDead(this))
            return;
        if (feedType == FeedType.BEST || feedType == FeedType.TRENDING || feedType == FeedType.RECENT)
        {
            boolean showTags = Settings.isShowTagsInFeeds(getContext());
            boolean showBanner = Settings.isShowFeedTopBanner(getContext());
            if (this.showTagsInFeeds != showTags || this.showFeedTopBanner != showBanner)
            {
                this.showTagsInFeeds = showTags;
                this.showFeedTopBanner = showBanner;
                updatePadding(showTags, showBanner);
            }
        }
    }

    @Override
    public void onPageReselected()
    {
        if (UtilsCommon.isDead(this))
            return;
        reloadFeed();
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Top padding is the cell padding when neither bar is shown; otherwise it is the tags height
     * plus a banner height of width*100/640, for example 1080*100/640 = 168 px with integer
     * division.
     */
    public final void updatePadding(boolean top, boolean bottom)
    {
        Resources res = getResources();
        int padding = 0;
        if (!top && !bottom)
            padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        if (top)
            padding += res.getDimensionPixelOffset(R.dimen.tags_list_height);
        if (bottom)
        {
            DisplayMetrics dm = res.getDisplayMetrics();
            // top banner height
            padding += dm.widthPixels * 100 / 640;
        }
        recyclerView.setPadding(recyclerView.getPaddingLeft(), padding,
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        // The spinner start moves by the same padding from refreshOffset, so it appears below the
        // bars.
        refreshLayout.setProgressViewOffset(false, refreshOffset + padding,
                refreshLayout.getProgressViewEndOffset());
    }

    /**
     * Setting the same mode does nothing; otherwise the placeholder is hidden and its texts redone
     * for the new mode, and loader 0 is destroyed so getLoader builds a FeedLoader with the new
     * mode.
     */
    public void setFeedMode( FeedMode feedMode )
    {
        if (feedMode == mFeedMode)
        {
            return;
        }
        mFeedMode = feedMode;

        if ( emptyView != null ) {
            emptyView.setVisibility( View.GONE );
        }

        updateEmptyView();

        LoaderManager lm = LoaderManager.getInstance( this );
        lm.destroyLoader( 0 );
        loader = null;
        startLoader();
    }

    /**
     * Posts animateTask only when an animator exists, the page is visible, an image has loaded,
     * nothing is pending and no tutorial is up; animateScheduled keeps delayed posts from
     * stacking.
     */
    public final void scheduleAnimation()
    {
        if (comboClipAnimator != null && visible && contentShown && !animateScheduled &&
            !UtilsCommon.isDead(this) && !hasTutorialPopup())
        {
            animateScheduled = true;
            handler.postDelayed(animateTask, 1000L);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        if (shouldAutoLoad())
            startLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (groupAdapter != null)
            groupAdapter.detachGroups();
    }

    @Override
    public void onPause()
    {
        FragmentActivity activity = getActivity();
        if (activity != null && (!(activity instanceof MainActivity)
                || ((MainActivity)activity).getMWebBannerStopped()))
        {
            viewsCollector.send();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateAnimator();
        viewsCollector.setActive(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateTagsSettings();
        if (LoaderManager.getInstance(this).getLoader(0) == null &&
                UtilsCommon.isNetworkAvailable(getContext())) {
            ErrorHandler.hideSnackbars();
            if (shouldAutoLoad())
                reloadFeed();
        }
    }

    @Override
    public void onStop()
    {
        if (comboClipAnimator != null)
            comboClipAnimator.stopAll();
        animateScheduled = false;

        // unsent views may be counted again later
        ContentViewsCollector<FeedType, Long> collector = viewsCollector;
        FeedType type = feedType;
        if (!collector.pendingIds.isEmpty())
        {
            ContentUniqueFetcher fetcher = AnalyticsWrapper.getFetcher(collector.context);
            ArrayDeque<Long> pendingIds = collector.pendingIds;
            Set sentIds = (Set) fetcher.sentIds.get(type);
            if (!UtilsCommon.isEmpty(sentIds) && !UtilsCommon.isEmpty(pendingIds))
                sentIds.removeAll(pendingIds);
        }
        // refreshTask is cancelled so a pending retry does not run while stopped; a pending
        // animateTask is not removed here.
        handler.removeCallbacks(refreshTask);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Subscribes the fragment's handle methods to the event bus.
        EventBusUtils.bindToFragment(this);
        Bundle args = requireArguments();
        feedType = FeedType.restoreState(args);
        userId = args.getInt(Intent.EXTRA_UID);
        // Only on first creation are the mode and celeb values read from the arguments.
        if (savedInstanceState == null)
        {
            mFeedMode = (FeedMode) args.getParcelable(FeedMode.EXTRA);
            mIsCelebMode = args.getBoolean("is_celeb_mode");
            mCelebQuery = args.getString("celeb_query");
        }

        highLoadContainer = view.findViewById(R.id.highLoadContainer);

        BaseActivity activity = (ToolbarActivity) requireActivity();
        final Context c = requireContext();
        Resources r = c.getResources();
        View shadow = view.findViewById(R.id.shadow);
        // The shadow shows only for TAB feeds.
        shadow.setVisibility(feedType == FeedType.TAB ? View.VISIBLE : View.GONE);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(android.R.id.widget_frame);
        AppHelpers.tintSwipeRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                reloadFeed();
            }
        });

        recyclerView = (EmptyRecyclerView)view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are turned off so in-place refreshes such as like updates redraw
        // without a crossfade.
        itemAnimator.setSupportsChangeAnimations(false);

        emptyView = view.findViewById(R.id.empty);
        // With the new profile screen the profile feeds get extra bottom space for the
        // placeholder: 168 dp for USER and 40 dp for ME and COLLECTION.
        if ((feedType == FeedType.ME || feedType == FeedType.USER ||
                feedType == FeedType.COLLECTION) &&
                ToolbarActivity.isNewProfileEnabled(getActivity())) {
            emptyView.setPadding(emptyView.getPaddingLeft(), emptyView.getPaddingTop(),
                    emptyView.getPaddingRight(),
                    UtilsCommon.dpToPx(feedType == FeedType.USER ? 168 : 40) + emptyView.getPaddingBottom());
        }
        updateEmptyView();

        DisplayMetrics dm = r.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        final int padding = r.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        int columns = r.getInteger(R.integer.mix_col_num);
        // For example width 1080, padding 8 and 2 columns give ceil((16 + 1080) / 2) = 548.
        int cellWidth = (int)Math.ceil((float) (padding * 2 + width) / columns);

        // stretch the list over the screen edges so cells keep equal gaps
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)refreshLayout.getLayoutParams();
        // Continuing the example, shift = 548 * 2 - 1080 = 16, so margins of -8 and -16 move the
        // list past both screen edges, and the outer decoration padding plus the rounding of ceil
        // fall outside the screen.
        int shift = cellWidth * columns - width;
        lp.setMargins( -padding, 0, -shift, 0);
        refreshLayout.setLayoutParams(lp);

        layoutManager = new FixStaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The pool comes from the activity, so view holders can be reused between feeds in the
        // same activity.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets padding on all four sides, so neighbouring cells are 2 * padding
                // apart.
                outRect.set(padding, padding, padding, padding);
            }
        });

        // Cell width divided by screen height minus 82 dp.
        float cellAspectRatio = (float) cellWidth / (height - UtilsCommon.dpToPx(82));

        AdCellFetcher fetcher = AdCellFetcher.instance;

        typedContentAdapter = new TypedContentAdapter(c, cellWidth, fetcher, feedType.getAdapterId(),
                cellAspectRatio, AdCellHolder$Layout.COMBO, false, this, new OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view)
            {
                // Clicks are ignored without a position, when too frequent, right after a pause,
                // or on disabled holders.
                if (UtilsCommon.isDead(FeedFragment.this) || groupAdapter == null)
                    return;
                int globalPosition = holder.getAdapterPosition();
                if (globalPosition == -1 || !actionBlocker.tryAcquire() ||
                        isRecentlyPaused() || holder instanceof Enabled && !((Enabled)holder).isEnabled())
                    return;

                GroupRecyclerViewAdapter.PositionInfo info = groupAdapter.findPositionInfo(globalPosition);
                // Only positions that belong to typedContentAdapter are handled here; header
                // adapters have their own listeners.
                if (info == null || info.localPosition < 0 || info.adapter != typedContentAdapter)
                    return;

                FragmentActivity a = getActivity();

                // Ad cells open the purchase flow instead of content.
                if (holder instanceof TypedContentAdapter.AdItemHolder ||
                        holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (a instanceof BaseActivity) {
                        ((BaseActivity)a).onBuyProClicked("native_cell");
                        markLaunched();
                    }
                    return;
                }

                TypedContent content = typedContentAdapter.getItem(info.localPosition);
                // Link items handle their own click.
                if (content instanceof LinkModel && a instanceof BaseActivity) {
                    ((LinkModel)content).onClick(((BaseActivity)a), FeedFragment.this);
                    return;
                }
                if (!(content instanceof DocModel))
                    return;

                CompositionAPI.Doc doc = ((DocModel)content).doc;
                // Docs with invalid template models and docs marked deleted are not opened.
                if (doc.isInvalidTemplateModels())
                    return;
                if (doc.markDeleted) {
                    Log.w(TAG, "Deleted");
                    return;
                }

                // The content index, not the adapter position, goes into the model and the
                // analytics event.
                int position = typedContentAdapter.getContentIndex(info.localPosition);
                CompositionModel model = new CompositionModel(a, doc, feedType.toString(), hashtag, position,
                        mIsCelebMode, mCelebQuery);
                String feedTag = null;
                // The feed tag is sent only for hashtag, collection, tab and category feeds.
                if (feedType == FeedType.HASHTAG_BEST || feedType == FeedType.HASHTAG_RECENT
                        || feedType == FeedType.COLLECTION || feedType == FeedType.TAB
                        || feedType == FeedType.CATEGORY)
                    feedTag = feedType.toString();

                AnalyticsEvent.logCompositionTemplateSelected(a, model.getAnalyticId(), position, feedTag,
                        hashtag);

                Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(a, model, null,
                        Settings.isCameraPhotoChooser(c, model));
                ToolbarActivity.withThemeExtra(getActivity(), intent);

                // remember which item was opened
                TypedContentAdapter.FxDocItemHolder docHolder = (TypedContentAdapter.FxDocItemHolder)holder;
                docHolder.pressedId = docHolder.contentId;
                // The chooser opens with a shared-element transition from the cell's collage
                // image.
                Bundle opts = Utils.makeSceneTransitionOptions(a, docHolder.collageImage);
                ContextCompat.startActivity(a, intent, opts);
                markLaunched();
            }
        });

        ArrayList<GroupAdapter> adapters = new ArrayList<>(2);
        // Both flags start false so that updateTagsSettings sees a change, and applies padding,
        // whenever either setting is on.
        showTagsInFeeds = false;
        showFeedTopBanner = false;
        // Read before updatePadding moves the spinner, so it stays the base offset.
        refreshOffset = refreshLayout.getProgressViewStartOffset();
        updateTagsSettings();
        updateAnimator();
        // At most one header goes before the content: repost author for CHILDREN, builder cell for
        // ME with the new constructor UI, or the tab header for TAB; typedContentAdapter is always
        // added last.
        if (feedType == FeedType.CHILDREN)
        {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), r.getDimensionPixelOffset(
                                    R.dimen.mix_new_cell_padding));
            adapters.add(repostHeaderAdapter = new RepostHeaderAdapter(c,
                    new OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder,
                                                View view)
                        {
                            if (UtilsCommon.isDead(FeedFragment.this))
                                return;
                            CompositionAPI.User u = repostHeaderAdapter.user;
                            // The author's profile opens only for a valid user, after the
                            // profile-open event is logged.
                            if (u != null && u.isValid())
                            {
                                AnalyticsEvent.logOpenProfile(c, false, u.uid,
                                        "creator", Integer.toString(userId));
                                FragmentActivity a = requireActivity();
                                UserProfileActivity.launchProfile(a, a, u, false, null);
                            }
                        }
                    }));
        }
        else if (feedType == FeedType.ME &&
                Settings.isShowConstructorNewUiProfile(c)) {
            layoutAdapter = new LayoutAdapter(c, R.layout.item_combo_builder, new OnItemClickListener()
            {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                    if (UtilsCommon.isDead(FeedFragment.this) || isRecentlyPaused())
                        return;
                    markLaunched();
                    AnalyticsEvent.logComboBuilderOpened(c, "profile", null);
                    FeedFragment.this.startActivity(ConstructorActivity.createIntent(c));
                }
            });
            // Hidden until onSuccess sees a non-empty list.
            layoutAdapter.setVisible(false);
            adapters.add(layoutAdapter);
        }
        else if (feedType == FeedType.TAB)
        {
            tabHeaderAdapter = new TabFeedHeaderAdapter(c);
            adapters.add(tabHeaderAdapter);
        }
        adapters.add(typedContentAdapter);

        groupAdapter = new GroupRecyclerViewAdapter(TAG + "(" + feedType.toString() + ")", adapters);
        groupAdapter.setUseLocalIds(true);
        recyclerView.setAdapter(groupAdapter);

        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener()
        {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder)
            {
            }
        });

        ConnectionLiveData.observeConnection(getContext(), this, new ConnectionObserver(this));

        // The tags bar starts with tagsVisible true and tagsShown false until onSuccess decides;
        // the tags list fragment is added only if the child manager does not already hold one,
        // such as after recreation.
        if (feedType == FeedType.TAB)
        {
            tagsAnimator = null;
            tagsShown = false;
            tagsVisible = true;
            tagsContainer = view.findViewById(R.id.feed_tags_container);
            FragmentManager fm = getChildFragmentManager();
            String tagsTag = TagsListFragment.TAG;
            if (!(fm.findFragmentByTag(tagsTag) instanceof TagsListFragment))
            {
                fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.feed_tags_container, TagsListFragment.newInstance(userId), tagsTag);
                transaction.commitAllowingStateLoss();
            }
        }

        // A page marked as selected in the arguments is selected at once instead of waiting for
        // the pager callback.
        if (ArgumentsUtils.isPageSelected(args)) {
            onPageSelected2();
        }
    }
}
