/*
 * Shows one profile tab as a paged list: either the user's activity feed (likes and comments) or a
 * followers or following list, chosen by the UserInfo passed in the arguments. Every list goes
 * through a single loader registered under id 14457. loadItems creates that loader. Each result
 * goes to onItemsLoaded, which swaps the adapter's list and redraws from the previous item count.
 * Reaching the end of the list sets the loader's loadMore flag and forces a load; pull-to-refresh,
 * the error snackbar and onStart reload from the start. isLoadingMore and the swipe spinner are
 * set when a load begins and cleared by onItemsLoaded or onLoadError, and taps on rows can follow
 * or unfollow users, detouring through login when needed.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.ProfileActivitiesAdapter;
import com.velvador.photostudio.adapters.ProfileFollowAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.loaders.ProfileActivitiesLoader;
import com.velvador.photostudio.loaders.ProfileFollowLoader;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.models.UserInfo;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.SaveDocFunction;
import unnamed.CompositionLaunchCallback;
import unnamed.ConnectionRefreshObserver;

public class ProfileInfoFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(ProfileInfoFragment.class.getSimpleName());
    /**
     * Request code for the login screen opened from a follow button; onActivityResult finishes the
     * follow only for this code.
     */
    private static final int CODE_FOLLOW_LOGIN = 51735;

    public SwipeRefreshLayout swipeRefresh;
    public EmptyRecyclerView recyclerView;
    public View emptyView;
    public LinearLayoutManager layoutManager;
    public GroupAdapter adapter;

    /**
     * Set when a scroll starts the next page and cleared in onItemsLoaded and onLoadError.
     * Together with the loader's started state it keeps further scroll events from queuing a
     * duplicate page request.
     */
    public boolean isLoadingMore = false;
    /**
     * Shared by row clicks and hashtag clicks, so a burst of taps is cut down by tryAcquire before
     * it opens several screens.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    /**
     * Read from the arguments in onViewCreated; its kind picks the adapter, loader and empty text,
     * and isMe and userId feed the analytics source ids.
     */
    public UserInfo userInfo;

    /**
     * Pagination trigger: when the last row becomes visible, asks the existing loader for the next
     * page unless a load is already running or the loader reports endReached.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // A dead fragment yields -1, which equals RecyclerView.NO_POSITION, so the next check
            // also covers a detached fragment.
            final int lastVisiblePosition = UtilsCommon.isDead(ProfileInfoFragment.this) ? -1 : layoutManager.findLastVisibleItemPosition();
            if (lastVisiblePosition == RecyclerView.NO_POSITION)
                return;
            final int itemsCount = adapter.getItemCount();
            // For example, with 20 items the last index is 19, so seeing position 19 triggers a
            // load. An empty adapter never triggers one, so the first page always comes from
            // loadItems.
            final boolean needLoadMore = itemsCount > 0 && lastVisiblePosition >= itemsCount - 1;
            if (needLoadMore) {
                final ProfileInfoFragment f = ProfileInfoFragment.this;
                if (UtilsCommon.isDead(f))
                    return;
                // Counts as loading if a page was already requested here, or if loader 14457
                // exists and is started while the manager reports running loaders.
                final boolean isLoading = f.isLoadingMore || (
                        !UtilsCommon.isDead(f)
                                && LoaderManager.getInstance(f).hasRunningLoaders()
                                && (Loader) LoaderManager.getInstance(f).getLoader(14457) != null
                                && LoaderManager.getInstance(f).getLoader(14457).isStarted());
                if (!isLoading) {
                    // With no loader registered (for example after onLoadError destroyed it)
                    // scrolling does nothing; onStart or a refresh recreates it.
                    if (LoaderManager.getInstance(f)
                            .getLoader(14457) != null) {
                        Loader<?> loader = LoaderManager.getInstance(f)
                                .getLoader(14457);
                        if (loader instanceof ProfileActivitiesLoader) {
                            ProfileActivitiesLoader l = (ProfileActivitiesLoader) loader;
                            // endReached stops further page requests once the loader has no more
                            // pages.
                            if (l.endReached)
                                return;
                            // loadMore is set before forceLoad() so the loader treats this as a
                            // continuation; refreshLoader clears it for a reload from the start.
                            l.loadMore = true;
                            l.forceLoad();
                            f.isLoadingMore = true;
                            // The spinner stays on until onItemsLoaded or onLoadError turns it
                            // off.
                            f.swipeRefresh.setRefreshing(true);
                            return;
                        } else if (loader instanceof ProfileFollowLoader) {
                            ProfileFollowLoader l = (ProfileFollowLoader) loader;
                            if (l.endReached)
                                return;
                            l.loadMore = true;
                            l.forceLoad();
                            f.isLoadingMore = true;
                            f.swipeRefresh.setRefreshing(true);
                            return;
                        }
                        // Reached only when a loader exists but is neither of the two paging
                        // types; it restarts through loadItems.
                        f.loadItems();
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args == null)
            return;

        // The UserInfo is stored under the "user_action" key, and the display name of the profile
        // owner under EXTRA_TITLE.
        userInfo = args.getParcelable("user_action");
        String userName = args.getString(Intent.EXTRA_TITLE);

        ToolbarActivity baseActivity = (ToolbarActivity) requireActivity();
        Context context = requireContext();
        Resources resources = getResources();

        // The layout gives the SwipeRefreshLayout the framework id widget_frame and the list the
        // id list.
        swipeRefresh = view.findViewById(android.R.id.widget_frame);
        AppHelpers.tintSwipeRefreshLayout(swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final ProfileInfoFragment f = ProfileInfoFragment.this;
                if (UtilsCommon.isDead(f))
                    return;
                f.refreshLoader();
            }
        });

        recyclerView = view.findViewById(android.R.id.list);
        recyclerView.addOnScrollListener(scrollListener);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        emptyView = view.findViewById(R.id.empty);
        TextView emptyText = emptyView.findViewById(R.id.empty_view_text);
        // Own profile: the empty message depends on the kind. Another user's profile: the
        // followers or following string is formatted with that user's name.
        if (userInfo.isMe()) {
            int res;
            if (userInfo.kind == UserInfo.Kind.ACTIVITY)
                res = R.string.profile_likes_empty;
            else if (userInfo.kind == UserInfo.Kind.FOLLOWERS)
                res = R.string.profile_followers_empty;
            else
                res = R.string.profile_following_empty;
            emptyText.setText(res);
        } else {
            emptyText.setText(resources.getString(userInfo.kind == UserInfo.Kind.FOLLOWERS ?
                    R.string.profile_followers_empty : R.string.profile_following_empty, userName));
        }
        // Puts the icon above the empty text: a likes picture for the activity feed, a sad face
        // for the follow lists.
        emptyText.setCompoundDrawablesWithIntrinsicBounds(0,
                userInfo.kind == UserInfo.Kind.ACTIVITY ?
                        R.drawable.ic_likes_empty : R.drawable.ic_sad, 0, 0);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Uses the activity's shared view pool so row views can be reused across lists hosted in
        // the same activity.
        recyclerView.setRecycledViewPool(baseActivity.getRecycledViewPool());
        // Routes taps by the view tapped. The avatar (icon), or the name (text1) on a plain user
        // row, opens that user's profile. Other taps on activity rows launch the related document.
        // button1 and button2 on user rows follow or unfollow.
        final OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull RecyclerView.ViewHolder vh, View v) {
                final ProfileInfoFragment f = ProfileInfoFragment.this;
                if (UtilsCommon.isDead(f) || f.adapter == null)
                    return;
                // Drops taps on rows that are gone or not selectable, taps within the blocker's
                // window, and taps after state was saved, when starting screens is no longer
                // allowed.
                final int pos = vh.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION || !f.adapter.isSelectable(pos) ||
                        !f.actionBlocker.tryAcquire() || f.isStateSaved())
                    return;
                final ToolbarActivity activity = (ToolbarActivity) f.requireActivity();
                Object item = f.adapter.getItem(pos);
                if (item == null)
                    return;
                final boolean isUserItem = item instanceof CompositionAPI.User;
                // Both row types can carry a user: follow lists hold users directly, and activity
                // rows expose the user who acted.
                final CompositionAPI.User user = isUserItem ?
                        (CompositionAPI.User) item :
                        (item instanceof CompositionAPI.UserActivity ? ((CompositionAPI.UserActivity) item).user : null);
                final int viewId = v.getId();
                if (user != null && user.isValid() &&
                        (viewId == android.R.id.icon || (isUserItem && viewId == android.R.id.text1))) {
                    ProfileInfoFragment.this.markLaunched();
                    // The analytics source is the activity type's analytics name for feed rows,
                    // and "followers" or "following" for list rows.
                    String clickSource = (item instanceof CompositionAPI.UserActivity) ?
                            ((CompositionAPI.UserActivity) item).getType().getAnalyticsName() :
                            (userInfo.kind == UserInfo.Kind.FOLLOWERS ? "followers" : "following");
                    openUserProfile(f, user, clickSource);
                    return;
                }
                if (item instanceof CompositionAPI.UserActivity) {
                    final CompositionAPI.UserActivity userActivity = (CompositionAPI.UserActivity) item;
                    final CompositionAPI.UserActivity.Type type = userActivity.getType();
                    final CompositionAPI.Doc doc = userActivity.doc;
                    final CompositionAPI.Comment userComment = userActivity.comment;
                    // An activity row needs a document. A NEW_COMMENT row also needs either a tap
                    // on icon2 or an attached comment; otherwise the tap is ignored.
                    if (doc == null || ((type == CompositionAPI.UserActivity.Type.NEW_COMMENT) &&
                            (viewId != android.R.id.icon2) && (userComment == null)))
                        return;
                    // The progress indicator is shown before the async work. SaveDocFunction runs
                    // under the fragment's lifecycle and its result goes to
                    // CompositionLaunchCallback together with the tapped view id and comment.
                    activity.setProgressVisible(true);
                    ProfileInfoFragment.this.markLaunched();
                    KtUtils.executeAsyncOnLifecycle("fillDocTemplates", f,
                            new SaveDocFunction(context, doc),
                            new CompositionLaunchCallback(f, doc, activity, type, user, context, viewId, userComment));
                } else if (!(!isUserItem || (viewId != android.R.id.button1 && viewId != android.R.id.button2))) {
                    // The signed-in user's own row has no follow action.
                    if (user.isMeOwner())
                        return;
                    // Without a token, login opens for a result carrying the target uid. The
                    // follow itself is completed later in onActivityResult from the uid returned
                    // in EXTRA_UID.
                    if (!UserToken.hasToken(context)) {
                        Intent intent = CompositionLoginActivity.createLoginIntent(context,
                                CompositionLoginActivity.From.Follow, user.uid, false);
                        ToolbarActivity.withThemeExtra(ProfileInfoFragment.this.getActivity(), intent);
                        ProfileInfoFragment.this.startActivityForResult(intent, CODE_FOLLOW_LOGIN);
                        return;
                    }
                    // Only the button for the current state acts. Example: not following gives
                    // follow = true, so a tap on button2 (unfollow) is ignored.
                    final boolean follow = !user.isMeFollowing();
                    // button1 follows, button2 unfollows
                    if (viewId == (follow ? android.R.id.button2 : android.R.id.button1))
                        return;
                    // Shared by follow and unfollow. On success it logs the event, flips the local
                    // isFollowing flag, redraws the tapped row, and broadcasts a change on
                    // CONTENT_URI.
                    Callback<Void> followCallback = new Callback<Void>() {
                        @Override
                        public void onFailure(@NonNull Call<Void> call, Throwable t) {
                            ProfileInfoFragment f = ProfileInfoFragment.this;
                            if (UtilsCommon.isDead(f))
                                return;
                            ErrorHandler.showErrorToast(context, t);
                        }

                        @Override
                        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                            ProfileInfoFragment f = ProfileInfoFragment.this;
                            // Errors in the response are reported by handleResponseError; a false
                            // result stops any local update.
                            if (UtilsCommon.isDead(f) || !ErrorHandler.handleResponseError(context, response))
                                return;
                            // The source id is the profile owner's id, or null when the list is
                            // the user's own.
                            String sourceId = !ProfileInfoFragment.this.userInfo.isMe() ?
                                    Integer.toString(ProfileInfoFragment.this.userInfo.userId) : null;
                            AnalyticsEvent.logUserFollow(context, follow, Profile.getUserId(context),
                                    userInfo.kind == UserInfo.Kind.FOLLOWERS ? "followers" : "following",
                                    sourceId, user.uid);
                            user.me.isFollowing = follow;
                            f.adapter.notifyItemChanged(pos);
                            Loader<?> loader = LoaderManager.getInstance(ProfileInfoFragment.this)
                                    .getLoader(14457);
                            ContentObserver observer = (loader instanceof RetrofitLoader) ?
                                    ((RetrofitLoader) loader).contentObserver : null;
                            // Passing the loader's own observer as the originator means that
                            // observer is notified only if it accepts self-notifications; other
                            // observers of CONTENT_URI still get the change.
                            context.getContentResolver().notifyChange(ProfileActivitiesLoader.CONTENT_URI, observer);
                        }
                    };
                    final CompositionAPI client = RestClient.getClient(context);
                    if (follow) {
                        client.follow(user.uid)
                                .enqueue(followCallback);
                    } else {
                        // Unfollowing first asks for confirmation, and the request is sent only on
                        // the dialog's positive button while the fragment is alive.
                        UnFollowDialogFragment.showUnfollowDialog(activity, user,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ProfileInfoFragment f = ProfileInfoFragment.this;
                                        if (!UtilsCommon.isDead(f) && which == DialogInterface.BUTTON_POSITIVE)
                                            client.unfollow(user.uid)
                                                    .enqueue(followCallback);
                                    }
                                });
                    }
                }
            }
        };
        // The adapter type must match the loader type created in loadItems, because onItemsLoaded
        // only fills an adapter whose class fits the kind.
        if (userInfo.kind == UserInfo.Kind.ACTIVITY) {
            adapter = new ProfileActivitiesAdapter(context, clickListener);
            ((ProfileActivitiesAdapter) adapter).linkClickListener = hashTagClickListener;
        } else if (userInfo.kind == UserInfo.Kind.FOLLOWERS || userInfo.kind == UserInfo.Kind.FOLLOWING)
            adapter = new ProfileFollowAdapter(context, clickListener);
        // Stable ids let the item animator keep rows matched across the refreshes done by
        // refreshFrom.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Watches connectivity for this fragment's lifecycle through ConnectionRefreshObserver.
        ConnectionLiveData.observeConnection(context, this, new ConnectionRefreshObserver(this));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested once the activity exists, after onViewCreated has built the
        // adapter and swipe layout that loadItems and its callbacks use.
        loadItems();
    }

    /**
     * Handles links inside activity rows. A user mention opens that profile with the handler's
     * ownerName as the analytics source. A hashtag opens the tag screen, logged with source
     * "likes_comment".
     */
    public final HashTagHelper.OnClickListener hashTagClickListener = new HashTagHelper.OnClickListener() {
        @Override
        public void onUserClick(@NonNull HashTagHelper handler, CompositionAPI.User user) {
            ProfileInfoFragment f = ProfileInfoFragment.this;
            if (UtilsCommon.isDead(f) || !actionBlocker.tryAcquire() ||
                    user == null || !user.isValid())
                return;
            openUserProfile(f, user, handler.ownerName);
        }

        @Override
        public void onTagClick(@NonNull HashTagHelper handler, String tag) {
            ProfileInfoFragment f = ProfileInfoFragment.this;
            if (UtilsCommon.isDead(f) || !actionBlocker.tryAcquire())
                return;
            FragmentActivity activity = requireActivity();
            AnalyticsEvent.logTagSearchDone(activity, tag, "likes_comment", handler.ownerName);
            Intent intent = CompositionTagActivity.newIntent(activity, tag);
            ProfileInfoFragment.this.startActivity(intent);
        }
    };

    /**
     * Logs the profile open, then starts the profile screen. The fragment's own user id is the
     * source id for follow lists only; the activity feed logs null.
     */
    public static void openUserProfile(@NonNull ProfileInfoFragment f, CompositionAPI.User user, String source) {
        Context context = f.requireContext();
        String sourceId = !f.userInfo.isMe() ? Integer.toString(f.userInfo.userId) : null;
        AnalyticsEvent.logOpenProfile(context, false, user.uid, source, f.userInfo.kind != UserInfo.Kind.ACTIVITY ? sourceId : null);
        UserProfileActivity.startProfileActivity(context, f, user, false, sourceId, null);
    }

    /**
     * Shows the spinner and registers loader 14457 with a callback whose type matches
     * userInfo.kind. The activity kind uses ProfileActivitiesLoader; any other kind uses
     * ProfileFollowLoader with the UserInfo. Both callbacks end in onItemsLoaded or onLoadError.
     */
    public final void loadItems() {
        swipeRefresh.setRefreshing(true);
        @SuppressWarnings("unchecked")
        final RetrofitLoader.Callback<?> callback = userInfo.kind == UserInfo.Kind.ACTIVITY ?
                new RetrofitLoader.Callback<List<CompositionAPI.UserActivity>>() {
                    @NonNull
                    @Override
                    public RetrofitLoader<List<CompositionAPI.UserActivity>, CompositionAPI> getLoader() {
                        Context context = ProfileInfoFragment.this.getContext();
                        return new ProfileActivitiesLoader(context, RestClient.getClient(context));
                    }

                    @Override
                    public void onSuccess(List<CompositionAPI.UserActivity> data) {
                        onItemsLoaded(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        onLoadError(e);
                    }

                } : new RetrofitLoader.Callback<List<CompositionAPI.User>>() {
                    @NonNull
                    @Override
                    public RetrofitLoader<List<CompositionAPI.User>, CompositionAPI> getLoader() {
                        Context context = ProfileInfoFragment.this.getContext();
                        return new ProfileFollowLoader(context,
                                RestClient.getClient(context), userInfo);
                    }

                    @Override
                    public void onSuccess(List<CompositionAPI.User> data) {
                        onItemsLoaded(data);
                    }

                    @Override
                    public void onError(Exception e) {
                        onLoadError(e);
                    }
                };
        AppHelpers.startLoader(LoaderManager.getInstance(this), 14457, callback);
    }

    /**
     * Destroys the loader so that a retry goes through loadItems with a new one: refreshLoader
     * falls back to it, and so does onStart when the network is up. The snackbar's retry calls
     * refreshLoader, and the spinner and paging flag are reset so scrolling can ask again.
     */
    public void onLoadError(Exception e) {
        final ProfileInfoFragment f = this;
        if (UtilsCommon.isDead(f))
            return;
        Context context = f.getContext();
        LoaderManager.getInstance(f).destroyLoader(14457);
        ErrorHandler.showErrorSnackbar(context, e, recyclerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileInfoFragment f = ProfileInfoFragment.this;
                if (UtilsCommon.isDead(f))
                    return;
                f.refreshLoader();
            }
        }, true);
        swipeRefresh.setRefreshing(false);
        isLoadingMore = false;
    }

    /**
     * The empty view is attached only after the first result, so the empty message is not shown
     * while the first page is still loading. The loader's full list replaces the adapter's, and
     * redrawing starts at the old count: for example, 20 rows followed by a result of 40 refreshes
     * from index 20. A null result leaves the rows as they are but still clears the flags.
     */
    public void onItemsLoaded(List data) {
        final ProfileInfoFragment f = this;
        if (UtilsCommon.isDead(f))
            return;
        f.recyclerView.setEmptyView(f.emptyView);
        Context context = f.getContext();
        if (data != null) {
            if (f.userInfo.kind == UserInfo.Kind.ACTIVITY && f.adapter instanceof ProfileActivitiesAdapter) {
                ProfileActivitiesAdapter adapter = (ProfileActivitiesAdapter) f.adapter;
                int startPos = adapter.getItemCount();
                adapter.items = data;
                adapter.refreshFrom(startPos);
            }
            if ((f.userInfo.kind == UserInfo.Kind.FOLLOWING ||
                    f.userInfo.kind == UserInfo.Kind.FOLLOWERS) &&
                            f.adapter instanceof ProfileFollowAdapter) {
                ProfileFollowAdapter adapter = (ProfileFollowAdapter) f.adapter;
                int startPos = adapter.getItemCount();
                adapter.users = data;
                adapter.refreshFrom(startPos);
            }
        }
        isLoadingMore = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Reloads from the first page by clearing loadMore before forceLoad; if no loader is
     * registered yet, it creates one through loadItems.
     */
    public final void refreshLoader() {
        ProfileInfoFragment f = this;
        Loader<?> loader = LoaderManager.getInstance(f).getLoader(14457);
        if (loader instanceof ProfileActivitiesLoader) {
            f.swipeRefresh.setRefreshing(true);
            ProfileActivitiesLoader l = (ProfileActivitiesLoader) loader;
            l.loadMore = false;
            l.forceLoad();
        } else if (loader instanceof ProfileFollowLoader) {
            f.swipeRefresh.setRefreshing(true);
            ProfileFollowLoader l = (ProfileFollowLoader) loader;
            l.loadMore = false;
            l.forceLoad();
        } else
            f.loadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ProfileInfoFragment f = this;
        if (!UtilsCommon.isDead(f) && requestCode == CODE_FOLLOW_LOGIN
                && resultCode == Activity.RESULT_OK && data != null) {
            long userId = data.getLongExtra(Intent.EXTRA_UID, -1);
            if (userId != -1) {
                final Context context = f.requireContext();
                CompositionAPI client = RestClient.getClient(context);
                client.follow(userId)
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onFailure(@NonNull Call<Void> call, Throwable t) {
                                ProfileInfoFragment f = ProfileInfoFragment.this;
                                if (UtilsCommon.isDead(f))
                                    return;
                                ErrorHandler.showErrorToast(context, t);
                            }

                            @Override
                            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                                ProfileInfoFragment f = ProfileInfoFragment.this;
                                if (UtilsCommon.isDead(f) || !ErrorHandler.handleResponseError(context, response))
                                    return;
                                String sourceId = !ProfileInfoFragment.this.userInfo.isMe() ?
                                        Integer.toString(ProfileInfoFragment.this.userInfo.userId) : null;
                                AnalyticsEvent.logUserFollow(context, true, Profile.getUserId(context),
                                        userInfo.kind == UserInfo.Kind.FOLLOWERS ? "followers" : "following", sourceId, (int) userId);
                                context.getContentResolver().notifyChange(ProfileActivitiesLoader.CONTENT_URI, null);
                            }
                        });
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        ProfileInfoFragment f = this;
        if (LoaderManager.getInstance(f).getLoader(14457) == null && UtilsCommon.isNetworkAvailable(f.requireContext())) {
            ErrorHandler.hideSnackbars();
            f.refreshLoader();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_actions, container, false);
    }
}
