/*
 * Shows one feed of effect templates in a paged staggered grid: the signed-in user's own, another
 * user's (identified by the uid argument), or a community feed. onViewCreated reads the feed type
 * from the arguments, builds the views, sizes the columns and installs the adapter, and
 * onActivityCreated then starts the first load. Results come back through onSuccess or onError.
 * Pull-to-refresh and the error retry call reload, which restarts at offset 0, while the scroll
 * listener fetches the next page from an offset equal to the items already loaded. loadingMore and
 * the refresh spinner are set when a load starts and cleared in both callbacks.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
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
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.ads.AdCellFetcher;
import com.velvador.photostudio.ads.AdCellHolder$Layout;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FixStaggeredGridLayoutManager;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.loaders.UserEffectsLoader;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import unnamed.UserEffectsRestoreListener;

public class UserEffectsFragment extends ToolbarFragment implements RetrofitLoader.Callback {
    /**
     * Set from the arguments in onViewCreated, before onActivityCreated triggers getLoader. The
     * loader, the analytics calls and the click handler all read it.
     */
    public Type feedType;
    public SwipeRefreshLayout refreshLayout;
    public StaggeredGridLayoutManager layoutManager;
    public TypedContentAdapter adapter;
    public EmptyRecyclerView recyclerView;
    /**
     * True while a page requested by the scroll listener is in flight, so further scroll events do
     * not start a second page. onSuccess and onError both reset it.
     */
    public boolean loadingMore = false;
    public View emptyView;

    @Override
    public RetrofitLoader<List<Effect>, CompositionAPI> getLoader() {
        Context context = requireContext();
        return new UserEffectsLoader(context, RestClient.getClient(context), feedType,
                requireArguments().getInt(Intent.EXTRA_UID));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object result) {
        List<Effect> data = (List<Effect>) result;
        // Loader callbacks can arrive while the fragment is being removed, so it returns before
        // requireContext or any view access could fail.
        if (UtilsCommon.isFragmentFinishing(this)) {
            return;
        }
        // The empty view is linked here rather than in onViewCreated, so it is attached only once
        // a result has arrived.
        recyclerView.setEmptyView(emptyView);
        Context context = requireContext();
        final boolean myTemplates = feedType == Type.ME;
        final int uid = resolveUserId(context);
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        // Only ME reports "my"; both USER and COMMUNITY report "user".
        builder.add("owner", myTemplates ? "my" : "user");
        builder.add("user_id", Integer.toString(uid));
        builder.add("templates_count", Integer.toString(data.size()));
        manager.sendEvent("template_list_load", builder.getParams());
        // Each Effect is wrapped in a TemplateModel, and the adapter receives exactly the items
        // built from this result.
        final ArrayList<TypedContent> items = new ArrayList<>();
        for (Effect e : data) {
            items.add(new TemplateModel(context, e));
        }
        adapter.setItems(items);
        // A parent that implements the listener learns the feed type and how many items the
        // adapter now holds, for example 12 after a 12-effect result.
        if (getParentFragment() instanceof UserEffectsChangedListener)
            ((UserEffectsChangedListener) getParentFragment())
                    .onTemplatesChanged(feedType, items.size());
        loadingMore = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * For ME this is the logged-in profile id. Otherwise it is the uid argument, or -1 when the
     * fragment has no arguments at all, so a USER feed opened without arguments is reported with
     * user_id "-1".
     */
    public final int resolveUserId(Context context) {
        if (feedType == Type.ME) {
            return Profile.getUserId(context);
        }
        Bundle args = getArguments();
        return args != null ? args.getInt(Intent.EXTRA_UID) : -1;
    }

    /**
     * The spinner is shown before the loader starts, and onSuccess or onError hides it again.
     */
    public final void loadEffects() {
        refreshLayout.setRefreshing(true);
        AppHelpers.startLoader(LoaderManager.getInstance(this), LOADER_USER_EFFECTS, this);
    }

    @Override
    public void onError(Exception e) {
        if (UtilsCommon.isFragmentFinishing(this)) {
            return;
        }
        Context context = requireContext();
        LoaderManager.getInstance(this).destroyLoader(LOADER_USER_EFFECTS);
        ErrorHandler.showErrorSnackbar(context, e, recyclerView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry can be tapped after the fragment has started finishing, so it
                        // is checked again at click time.
                        if (UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                            return;
                        }
                        reload();
                    }
                }, true);
        refreshLayout.setRefreshing(false);
        loadingMore = false;
    }

    /**
     * Reuses a live loader by resetting its offset and forcing a new fetch. When there is no
     * loader, for example after onError destroyed it, this falls back to loadEffects.
     */
    public final void reload() {
        Loader<List<Effect>> loader = LoaderManager.getInstance(this).getLoader(LOADER_USER_EFFECTS);
        if (loader instanceof UserEffectsLoader) {
            refreshLayout.setRefreshing(true);
            UserEffectsLoader effectsLoader = (UserEffectsLoader) loader;
            // Start again from the first page
            effectsLoader.offset = 0;
            effectsLoader.forceLoad();
        } else {
            loadEffects();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadEffects();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_effects, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.checkAdFetcher();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (LoaderManager.getInstance(this).getLoader(LOADER_USER_EFFECTS) == null
                && UtilsCommon.isNetworkAvailable(requireContext())) {
            ErrorHandler.hideSnackbars();
            reload();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be a ToolbarActivity, whose recycled view pool is shared
        // with this list below.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        final Context context = requireContext();
        final Resources res = context.getResources();
        // With no arguments, getInt returns 0, so the feed falls back to ME. A stored index
        // outside 0..2 becomes COMMUNITY through Type.create.
        feedType = Type.restoreState(getArguments());

        refreshLayout = view.findViewById(android.R.id.widget_frame);
        AppHelpers.tintSwipeRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                    return;
                }
                reload();
            }
        });
        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.empty);
        // The create button in the empty view is wired only for the user's own feed.
        if (feedType == Type.ME) {
            emptyView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                                return;
                            }

                            AnalyticsWrapper.getAnalyticManager(getContext())
                                    .sendEvent("create_template_button_tapped",
                                            EventParams.builder().getParams(), false);
                            // startActivity throws when no app can handle the VIEW intent, so the
                            // failure is caught and only printed.
                            try {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW, Uri.parse("https://designers.app.example/dashboard")));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
        }
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int W = metrics.widthPixels;
        final int H = metrics.heightPixels;
        final int padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int spanCount = res.getInteger(R.integer.mix_col_num);
        // Column width is (screen width + 2 × padding) / columns, rounded up. For example, W=1080,
        // padding=8, 2 columns gives 1096/2 = 548, and an odd total such as 1097 gives 549.
        final int colWidth = (int) Math.ceil(+ (W + 2.f * padding) / spanCount);
        // Column width divided by the screen height minus 82dp. For example, 548 / (1920 − 246 at
        // density 3) ≈ 0.33. The adapter receives this as its aspect value.
        float aspect = (float) colWidth / (H - UtilsCommon.dpToPx(82));
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        // The right margin is the amount the columns overshoot the screen. With the example above,
        // spanCount × colWidth − W = 1096 − 1080 = 16, so the margins are −8 left and −16 right,
        // and the list extends past both screen edges.
        lp.setMargins(-padding, 0, -(spanCount * colWidth - W), 0);
        refreshLayout.setLayoutParams(lp);
        layoutManager = new FixStaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view,
                                               RecyclerView parent, RecyclerView.State state) {
                        // Every cell gets padding on all four sides, so neighbouring cells end up
                        // 2 × padding apart.
                        outRect.set(padding, padding, padding, padding);
                    }
                });
        // getAdapterId gives each feed type its own id, and colWidth and aspect are the values
        // computed above.
        adapter = new TypedContentAdapter(
                context,
                colWidth,
                AdCellFetcher.instance,
                feedType.getAdapterId(),
                aspect,
                AdCellHolder$Layout.COMBO,
                false,
                null,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(final RecyclerView.ViewHolder holder, View v) {
                        // The adapter field is checked because the click can arrive while the view
                        // is being torn down.
                        if (UtilsCommon.isFragmentFinishing(UserEffectsFragment.this) || adapter == null) {
                            return;
                        }
                        final int position = holder.getAdapterPosition();
                        // NO_POSITION means the holder no longer maps to an adapter item.
                        // actionBlocker.tryAcquire rejects taps that follow too quickly, and taps
                        // are also dropped while isRecentlyPaused() is true.
                        if (position == RecyclerView.NO_POSITION || !actionBlocker.tryAcquire() || isRecentlyPaused()) {
                            return;
                        }
                        final FragmentActivity fromActivity = getActivity();
                        // Ad cells open the pro purchase flow with the "native_cell" source, but
                        // only when the host is a BaseActivity. Ad taps never reach the template
                        // code below.
                        if (holder instanceof TypedContentAdapter.AdItemHolder
                                || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                            if (fromActivity instanceof BaseActivity) {
                                ((BaseActivity) fromActivity).onBuyProClicked("native_cell");
                                markLaunched();
                            }
                            return;
                        }

                        TypedContent item = adapter.getItem(position);
                        if (item == null) {
                            return;
                        }
                        // Only template items open the photo chooser; any other content type is
                        // ignored.
                        if (!(item instanceof TemplateModel)) {
                            return;
                        }
                        TemplateModel model = (TemplateModel) item;
                        // COMMUNITY selections are logged as UserTemplate, the same as USER.
                        AnalyticsEvent.TemplateSelectedFrom shareFrom = feedType == Type.ME
                                        ? AnalyticsEvent.TemplateSelectedFrom.MyTemplate
                                        : AnalyticsEvent.TemplateSelectedFrom.UserTemplate;
                        AnalyticsEvent.logTemplateSelected(
                                fromActivity,
                                model.legacyId,
                                shareFrom,
                                Integer.toString(resolveUserId(fromActivity)),
                                model.isVariants());
                        // The selection is logged before the connectivity check, so it is recorded
                        // even when the toast is shown and nothing opens.
                        if (!UtilsCommon.isNetworkAvailable(fromActivity)) {
                            Utils.showToast(fromActivity, R.string.no_connection, ToastType.MESSAGE);
                            return;
                        }

                        Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(
                                fromActivity, model, null, Settings.isCameraPhotoChooser(fromActivity, model));
                        // The cast relies on template cells being bound to FxDocItemHolder.
                        TypedContentAdapter.FxDocItemHolder itemHolder =
                                (TypedContentAdapter.FxDocItemHolder) holder;
                        // Stores the tapped cell's content id on the holder, and the cell's
                        // collage image serves as the shared element of the scene transition.
                        itemHolder.pressedId = itemHolder.contentId;
                        Bundle options = Utils.makeSceneTransitionOptions(fromActivity, itemHolder.collageImage);
                        ContextCompat.startActivity(fromActivity, intent, options);
                        markLaunched();
                    }
                });
        recyclerView.setAdapter(adapter);
        ConnectionLiveData.observeConnection(context, this, new UserEffectsRestoreListener(this));
    }

    /**
     * Loads the next page once the last item scrolls into view, provided no load is running and
     * the loader has not reached the end.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                        return;
                    }
                    // A staggered grid reports one last-visible position per span, and
                    // findMaxValue takes the largest. For example, [17, 19] gives 19.
                    int[] first = layoutManager.findLastVisibleItemPositions(null);
                    int lastVisibleItem = FixStaggeredGridLayoutManager.findMaxValue(first);
                    if (lastVisibleItem == RecyclerView.NO_POSITION) {
                        return;
                    }

                    int totalItemCount = adapter.getItemCount();
                    boolean lastItemDisplaying = false;
                    if (totalItemCount > 0) {
                        // With 20 items, the last item counts as showing once position 19 is
                        // visible.
                        if (lastVisibleItem >= totalItemCount - 1) {
                            lastItemDisplaying = true;
                        }
                    }
                    if (lastItemDisplaying && !UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                        // A load counts as running if loadingMore is set, or if the loader under
                        // LOADER_USER_EFFECTS exists and is started while the manager has running
                        // loaders.
                        boolean loading = loadingMore;
                        if (!loading && !UtilsCommon.isFragmentFinishing(UserEffectsFragment.this)) {
                            loading = LoaderManager.getInstance(UserEffectsFragment.this).hasRunningLoaders()
                                    && LoaderManager.getInstance(UserEffectsFragment.this)
                                    .getLoader(LOADER_USER_EFFECTS) != null
                                    && LoaderManager.getInstance(UserEffectsFragment.this)
                                    .getLoader(LOADER_USER_EFFECTS).isStarted();
                        }

                        if (!loading) {
                            Loader<?> loader = LoaderManager.getInstance(UserEffectsFragment.this)
                                    .getLoader(LOADER_USER_EFFECTS);
                            if (loader != null) {
                                if (loader instanceof UserEffectsLoader) {
                                    UserEffectsLoader effectsLoader = (UserEffectsLoader) loader;
                                    // Once reachedEnd is set on the loader, scrolling requests no
                                    // more pages.
                                    if (!effectsLoader.reachedEnd) {
                                        // Continue after the already loaded items
                                        List<Effect> loaded = (List<Effect>) effectsLoader.getData();
                                        // For example, with 20 effects already loaded the next
                                        // request starts at offset 20. A null or empty result
                                        // restarts at offset 0.
                                        effectsLoader.offset = !UtilsCommon.isEmpty(loaded) ? loaded.size() : 0;
                                        effectsLoader.forceLoad();
                                        loadingMore = true;
                                        refreshLayout.setRefreshing(true);
                                    }
                                } else {
                                    // A loader of another type is replaced through loadEffects.
                                    // When no loader exists at all, nothing is started here.
                                    loadEffects();
                                }
                            }
                        }
                    }
                }
            };

    /**
     * A feed type is stored in a Bundle as its ordinal under EXTRA and read back through create.
     * Reordering the constants would therefore change how saved values map back.
     */
    public enum Type {
        ME, USER, COMMUNITY;

        public static final String EXTRA = "feed_type";

        public static UserEffectsFragment.Type create(int type) {
            // Any index outside the constants falls back to COMMUNITY. For example, create(1) is
            // USER and create(5) or create(−1) is COMMUNITY.
            if (type < 0 || type >= values().length) {
                return COMMUNITY;
            }
            return values()[type];
        }

        public static UserEffectsFragment.Type restoreState(Bundle args) {
            // A null Bundle, or one without EXTRA, yields index 0, which is ME.
            return create(args != null ? args.getInt(EXTRA, 0) : 0);
        }

        /**
         * Any type other than ME and USER maps to "community".
         */
        public static String toString(Type feedType) {
            switch (feedType) {
                case ME:
                    return "my";
                case USER:
                    return "user";
                default:
                    return "community";
            }
        }

        /**
         * Gives each feed type a distinct id for its adapter. None of the three constants reaches
         * the default branch.
         */
        public int getAdapterId() {
            switch (this) {
                case ME:
                    return 347001;
                case USER:
                    return 347002;
                case COMMUNITY:
                    return 347003;
                default:
                    return 347009;
            }
        }

        public void saveState(Bundle out) {
            out.putInt(EXTRA, ordinal());
        }
    }

    /**
     * Implemented by a parent fragment that wants the feed type and item count after each
     * successful load.
     */
    public interface UserEffectsChangedListener {
        void onTemplatesChanged(Type feedType, int count);
    }

    /**
     * The single loader id used by every start, lookup, destroy and paging step in this fragment.
     */
    private static final int LOADER_USER_EFFECTS = 32145;
    /**
     * Shared across taps in the item click handler, so one fast sequence of taps launches at most
     * one action.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    public static final String TAG = UtilsCommon.getTag(UserEffectsFragment.class.getSimpleName());
}
