package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.CompositionCommentsActivity;
import com.velvador.photostudio.activities.CompositionEditActivity;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UserProfileActivity;
import com.velvador.photostudio.adapters.CommentsAdapter;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.controls.CheckableImageView;
import com.velvador.photostudio.controls.ToolbarActionMode;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.events.DescriptionChangedEvent;
import com.velvador.photostudio.events.ProfileChangedEvent;
import com.velvador.photostudio.loaders.CommentsLoader;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.TrimFilter;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudio.utils.video.VideoPlayerFactory$SimplePlayerEventsListener;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudio.utils.video.VideoProxy;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.CompositionCommentRestoreListener;
import unnamed.StringUtils;

public class CompositionCommentFragment extends ToolbarFragment implements RetrofitLoader.Callback {

    /**
     * Passed as the tag of the GroupRecyclerViewAdapter built in onViewCreated.
     */
    public static final String logTag = UtilsCommon.makeTag(CompositionCommentFragment.class.getSimpleName());

    //<editor-fold desc="Fields">
    public final InputFilter[] commentFilters = new InputFilter[]{new InputFilter.LengthFilter(1000), new TrimFilter()};

    /**
     * Each tap that navigates or looks up a comment first calls tryAcquire and bails out when it
     * fails; onActivityResult sets blocked back to false when the launched screen returns.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();

    public CoordinatorLayout coordinatorLayout;
    public SwipeRefreshLayout refreshLayout;
    public EmptyRecyclerView commentsList;

    /**
     * Concatenates the four child adapters into one list; a global position is mapped back to its
     * child adapter and local index through findPositionInfo.
     */
    public GroupRecyclerViewAdapter groupAdapter;

    /**
     * Created in onViewCreated from mSelectedCommentId; setSelectedId(-1) is how taps, the action
     * mode's destroy callback and the long-click listener clear a selection.
     */
    public CommentsAdapter.CommentChoiceController choiceController;

    /**
     * Hidden at creation; onSuccess shows it only for the owner when the feed has no owner
     * comment.
     */
    public LayoutAdapter addDescriptionAdapter;
    /**
     * Holds at most one item, the feed's commentOwner, set in onSuccess.
     */
    public CommentsAdapter ownerCommentsAdapter;
    /**
     * Visible while more pages may exist: onSuccess hides it once the loader reports endReached,
     * and onActivityCreated shows it in deep-link mode so the user can expand to the full thread.
     */
    public LayoutAdapter loadMoreAdapter;
    /**
     * Holds the regular feed comments plus, when absent from the page, the deep-linked comment
     * appended by onSuccess.
     */
    public CommentsAdapter commentsAdapter;

    /**
     * Set when the load-more row forces the next page and cleared by onSuccess or onError; while
     * true, further load-more taps are ignored.
     */
    public boolean loadingMore = false;

    /**
     * True only while the screen shows the single deep-linked comment with the preview;
     * loadComments refuses to run while it is set, so every path that leads to the full thread
     * clears it first.
     */
    @State public boolean mShowDeeplinkCommentOnly;
    /**
     * Zero means no reply target; a positive id makes the send button post a reply, as long as the
     * text still contains mParentLink.
     */
    @State public int mParentCommentId;
    @State public String mParentLink;
    /**
     * -1 means nothing is selected; a restored value other than -1 reopens the action mode at the
     * end of onViewCreated.
     */
    @State public int mSelectedCommentId = -1;
    /**
     * Compared with the current profile id in onCreateActionMode to choose the menu, and used to
     * classify the owner for analytics; -1 means none.
     */
    @State public int mSelectedCommentUserId = -1;
    /**
     * When true, the selection is the composition's description, so delete clears the description
     * instead of deleting a comment.
     */
    @State public boolean mIsSelectedDescription;
    /**
     * Passed to CompositionEditActivity as the starting text when the edit action is chosen.
     */
    @State public String mSelectedCommentText;

    /**
     * Attached to the list only in onSuccess, so it cannot appear before the first result arrives.
     */
    public View emptyView;

    public EditText commentInput;
    /**
     * Created near the end of onViewCreated; setParentComment dereferences it, so it must not run
     * before that point.
     */
    public HashTagHelper hashTagHelper;

    public ImageView currentUserPic;

    public LinearLayout imagesFrame;
    public PlayerView videoView;
    public ImageView previewOriginal;
    public ImageView previewLarge;

    /**
     * Non-null only in deep-link mode with video allowed and a preview URL present; every caller
     * null-checks it before stopping playback or changing the volume.
     */
    public VideoPlayerManager videoManager;

    /**
     * Read from the arguments under TemplateModel.EXTRA; when it is missing, onViewCreated returns
     * before any view or adapter is wired.
     */
    public CompositionModel composition;
    /**
     * Parsed from the "comment_json" argument; it stays null when that string is absent or fails
     * to parse.
     */
    public CompositionAPI.Comment deeplinkComment;

    /**
     * Set after a successful post so the next onSuccess scrolls to position 0; onSuccess clears it
     * again whenever a feed arrives.
     */
    public boolean postedNewComment;

    /**
     * Receives taps on mentions and hashtags inside rendered comment text and inside the input
     * box.
     */
    public final HashTagHelper.OnClickListener hashTagListener = new HashTagHelper.OnClickListener() {
        @Override
        public void onUserClick(HashTagHelper helper, CompositionAPI.User user) {
            // When an action mode is open, the tap only closes it, because finishActionMode
            // returns true in that case.
            if (finishActionMode() || UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return;
            }

            if (!actionBlocker.tryAcquire()) {
                return;
            }

            // The blocker has already been consumed by this point, so a tap on an invalid user
            // still counts as an action.
            if (user != null && user.isValid()) {
                final FragmentActivity activity = requireActivity();
                AnalyticsEvent.logOpenProfile(activity, false, user.uid, "other", null);

                UserProfileActivity.launchProfile(activity, activity, user, true, null);
            }
        }

        @Override
        public void onTagClick(HashTagHelper helper, String tag) {
            // Same gate as onUserClick: an open action mode absorbs the tap, and a dead fragment
            // ignores it.
            if (finishActionMode() || UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return;
            }

            if (!actionBlocker.tryAcquire()) {
                return;
            }

            // The tag search is logged with the helper's ownerName before CompositionTagActivity
            // opens for that tag.
            FragmentActivity activity = requireActivity();
            AnalyticsEvent.logTagSearchDone(activity, tag, "comment", helper.ownerName);
            final Intent intent = CompositionTagActivity.newIntent(activity, tag);
            startActivity(intent);
        }
    };

    /**
     * Serves both taps and long presses on comment rows. Taps on the row body or its text clear
     * the selection, taps on the avatar (android.R.id.icon) open the author's profile, and taps on
     * android.R.id.button1 start a reply.
     */
    public final OnItemClickListener.OnItemLongClickListener longClickListener = new OnItemClickListener.OnItemLongClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return;
            }

            FragmentActivity activity = requireActivity();

            // Casting the holder to CommentHolder assumes every row routed here is a comment row;
            // a plain tap on the body never opens anything and only drops an existing selection.
            if (view == holder.itemView || view == ((CommentsAdapter.CommentHolder) holder).text) {
                if (choiceController != null && choiceController.selectedId != -1) {
                    choiceController.setSelectedId(-1);
                }
            } else {
                if (finishActionMode()) {
                    return;
                }

                // getCommentAt also consumes the action blocker, so avatar and reply taps are
                // throttled by it as well.
                final CompositionAPI.Comment comment = getCommentAt(holder);
                if (comment == null) {
                    return;
                }

                if (view.getId() == android.R.id.icon) {

                    // Comments whose author is missing or invalid do not open a profile.
                    if (comment.user == null || !comment.user.isValid()) {
                        return;
                    }

                    AnalyticsEvent.logOpenProfile(activity, false, comment.user.uid, "other", null);

                    UserProfileActivity.launchProfile(activity, activity, comment.user, true, null);
                }
                // This is a separate if rather than else-if, but because icon and button1 are
                // distinct ids at most one branch runs.
                if (view.getId() == android.R.id.button1) {
                    if (hashTagHelper != null) {
                        // Starting a reply leaves deep-link mode: the preview frame is hidden and
                        // the video stops before the input gets focus.
                        mShowDeeplinkCommentOnly = false;
                        imagesFrame.setVisibility(View.GONE);
                        if (videoManager != null) {
                            videoManager.stopPlayback();
                        }

                        final String analyticId = composition.getAnalyticId();
                        final int replyCommentId = comment.id;
                        final AnalyticsEvent.CommentOwner commentOwner = AnalyticsEvent.CommentOwner.get(
                                activity,
                                comment.user == null ? -1 : comment.user.uid,
                                composition.userUid,
                                false
                        );
                        AnalyticsEvent.logReplyCommentTapped(activity, analyticId, replyCommentId, commentOwner);

                        // Example: replying to a comment by a user whose short print name is sam
                        // sets mParentLink to "@sam", fills the input with "@sam " and puts the
                        // cursor at the end, index 5.
                        setParentComment(CompositionCommentFragment.this, comment);
                        commentInput.setText(mParentLink + " ");
                        commentInput.setSelection(commentInput.getText().length());
                        showKeyboard(CompositionCommentFragment.this);
                    }
                }
            }
        }

        // Returns null when the holder has no adapter position, the row is not selectable, the
        // blocker refuses, the row belongs to a non-comment adapter, or the comment has no user.
        @Nullable
        private CompositionAPI.Comment getCommentAt(RecyclerView.ViewHolder holder) {
            if (UtilsCommon.isDead(CompositionCommentFragment.this) || groupAdapter == null) {
                return null;
            }

            final int position = holder.getAdapterPosition();
            // NO_POSITION is reported for a holder whose item was removed or is waiting for the
            // next layout pass.
            if (position == RecyclerView.NO_POSITION || !isSelectable(position)) {
                return null;
            }

            if (!actionBlocker.tryAcquire()) {
                return null;
            }

            final GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.findPositionInfo(position);
            // A negative localPosition or a non-comment adapter, such as the load-more or
            // add-description row, yields null.
            if (positionInfo != null && positionInfo.localPosition >= 0 && positionInfo.adapter instanceof CommentsAdapter) {
                final CompositionAPI.Comment item = ((CommentsAdapter)positionInfo.adapter).getItem(positionInfo.localPosition);
                return item == null || item.user == null ? null : item;
            }
            return null;
        }

        // Asks the owning child adapter whether its local index may be selected; a position
        // outside every child adapter is not selectable.
        private boolean isSelectable(int position) {
            final GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.findPositionInfo(position);
            return positionInfo != null && positionInfo.adapter.isSelectable(positionInfo.localPosition);
        }

        // Long presses select only when they land on the row body or the text; the handler returns
        // true there even when no comment was found, which consumes the long press.
        @Override
        public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
            if (view == holder.itemView || view == ((CommentsAdapter.CommentHolder) holder).text) {
                if (choiceController != null) {
                    final CompositionAPI.Comment comment = getCommentAt(holder);
                    if (comment != null) {
                        choiceController.setSelectedId(comment.id);
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Passing null clears the reply target, mention user and link together; a non-null comment
     * must have a non-null user, because getShortPrintName is called on it. getCommentAt already
     * filters out comments without users.
     */
    public static void setParentComment(CompositionCommentFragment f, @Nullable CompositionAPI.Comment comment) {
        if (comment == null) {
            f.mParentCommentId = 0;
            f.hashTagHelper.setMentionUser(null);
            f.mParentLink = null;
            return;
        }

        f.mParentCommentId = comment.id;
        f.hashTagHelper.setMentionUser(comment.user);

        StringBuilder linkBuilder = new StringBuilder("@");
        f.mParentLink = linkBuilder.append(comment.user.getShortPrintName()).toString();
    }

    /**
     * Skipped when the fragment is dead or the input has not been bound yet.
     */
    public static void showKeyboard(CompositionCommentFragment f) {
        if (!UtilsCommon.isDead(f) && f.commentInput != null) {
            Utils.focusAndShowKeyboard(f.getActivity(), f.commentInput);
        }
    }

    //endregion

    //<editor-fold desc="CreateView">
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates R.layout.fragment_comments without attaching it; the fragment machinery adds
        // the view to the container.
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(final View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Runs before the early returns below, so the binding happens even when the arguments or
        // the composition are missing.
        EventBusUtils.bindToFragment(this);

        final Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        composition = arguments.getParcelable(TemplateModel.EXTRA);
        if (composition == null) {
            return;
        }

        final ToolbarActivity activity = (ToolbarActivity) requireActivity();

        final Context context = requireContext();
        // Video is used only when the user has not disabled it and the composition has a preview
        // video URL.
        final boolean showVideo = !UtilsCommon.isVideoDisabled(context) && !TextUtils.isEmpty(composition.resultPreviewVideoUrl);

        String comment = arguments.getString("comment_json");
        if (!TextUtils.isEmpty(comment)) {
            try {
                deeplinkComment = RestClient.getGson().fromJson(comment, CompositionAPI.Comment.class);
                // On first creation, a parsed comment turns deep-link mode on; after recreation it
                // stays on only if the field was already true. A parse failure is reported, and
                // deep-link mode stays off unless it was already set.
                mShowDeeplinkCommentOnly = deeplinkComment != null && (mShowDeeplinkCommentOnly || savedInstanceState == null);
            } catch (Throwable t) {
                AnalyticsUtils.reportException(t, context);
            }
        }

        coordinatorLayout = v.findViewById(R.id.coordinator_layout);
        commentInput = v.findViewById(android.R.id.edit);
        currentUserPic = v.findViewById(R.id.current_userpic);

        imagesFrame = v.findViewById(R.id.images_frame);
        // The preview frame is shown only in deep-link mode; every exit path sets it back to GONE.
        imagesFrame.setVisibility(mShowDeeplinkCommentOnly ? View.VISIBLE : View.GONE);

        // Adds bottom padding to the input bar's background so it clears the navigation bar.
        AppHelpers.padForNavigationBar(context, v.findViewById(R.id.bottom_navi_bg));

        if (mShowDeeplinkCommentOnly) {
            // The sound toggle appears only when video will play and the composition has sound;
            // otherwise it keeps its layout default.
            final CheckableImageView soundControl = v.findViewById(R.id.btn_sound_control);
            if (showVideo && composition.hasSound()) {
                soundControl.setVisibility(View.VISIBLE);
                boolean soundOn = NewPhotoChooserActivity.soundOn;
                soundControl.setChecked(soundOn);
                soundControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        if (videoManager != null) {
                            // toggleSound flips the static flag in NewPhotoChooserActivity and
                            // returns the new state, so the choice is shared with that screen; the
                            // player volume is then set from the same source.
                            final boolean soundOn = NewPhotoChooserActivity.toggleSound();
                            videoManager.setVolume(NewPhotoChooserActivity.soundVolume());
                            soundControl.setChecked(soundOn);
                        }
                    }
                });
            }

            previewOriginal = v.findViewById(R.id.preview_original);
            previewLarge = v.findViewById(R.id.preview_large);
            videoView = v.findViewById(R.id.videoView);
            final View contentFrame = videoView.findViewById(R.id.exo_content_frame);

            final Resources resources = getResources();
            // The lines below sum everything that must fit above and below the preview: the icon
            // row (icon plus two margins), the load-more row (two margins, two paddings and its
            // text size), the minimum bottom bar, the status bar and the toolbar.
            final int bottomNavDivider = resources.getDimensionPixelOffset(R.dimen.combo_comment_divider);
            final DisplayMetrics dm = resources.getDisplayMetrics();
            final int screenSizeX = dm.widthPixels;
            final int screenSizeY = dm.heightPixels;
            final int iconSize = resources.getDimensionPixelOffset(R.dimen.combo_comment_icon_size);
            final int margin = resources.getDimensionPixelOffset(R.dimen.combo_comment_icon_margin);
            int imagesFramePadding = iconSize + margin * 2;
            final int loadMoreMargin = resources.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_margin);
            final int loadMorePadding = resources.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_padding);
            final int loadMoreSize = resources.getDimensionPixelOffset(R.dimen.combo_comment_loadmore_textsize);
            imagesFramePadding += (loadMoreMargin + loadMorePadding) * 2 + loadMoreSize;
            final int minBottomNavHeight = resources.getDimensionPixelOffset(R.dimen.combo_comment_bottom_navi_min_height);
            final int statusBarHeight = resources.getDimensionPixelOffset(R.dimen.status_bar_height);
            final int toolbarHeight = resources.getDimensionPixelOffset(R.dimen.toolbar_height);
            imagesFramePadding += minBottomNavHeight + statusBarHeight + toolbarHeight;
            // Example: on a 2000 px tall screen with icon 48 and margin 8 (64), load-more margin
            // 8, padding 8 and text 16 (48), and bottom bar 56, status bar 24 and toolbar 56
            // (136), the total is 248, so verticalSpace is 1752.
            int verticalSpace = screenSizeY - imagesFramePadding;

            // Both aspect ratios fall back to 1 when the stored value is not valid.
            float imageRatioOrig = Utils.getValidScaleOrOne(composition.resultAspect);
            float imageRatioSrc = Utils.getValidScaleOrOne(composition.originalAspect);

            // The frame height that lets the original and the result sit side by side across the
            // screen width minus half the divider. Example: width 1080, divider 20, both ratios 1
            // gives (1080 - 10) / 2 = 535.
            int sizeX = (int) ((screenSizeX - (bottomNavDivider / 2)) / (imageRatioSrc + imageRatioOrig));
            // The height is the smaller of sizeX and verticalSpace, further capped at width /
            // resultAspect. Example: with 1080 width, sizeX 535 and verticalSpace 1752, the max
            // term is 1080 / 535 ≈ 2.02, which gives about 535; with a result aspect of 3, max
            // picks 3 and gives 360.
            float scauleOrig = screenSizeX / Math.max(imageRatioOrig, (float) screenSizeX / Math.min(sizeX, verticalSpace));
            if (scauleOrig > sizeX && scauleOrig < sizeX) {
                scauleOrig = sizeX;
            }

            ViewGroup.LayoutParams layoutParams = imagesFrame.getLayoutParams();
            layoutParams.height = (int) scauleOrig;
            imagesFrame.setLayoutParams(layoutParams);

            final RequestManager requestManager = Glide.with(CompositionCommentFragment.this);

            // The original image loads with no animation or transform and caches the fetched data
            // on disk.
            GlideUtils.load(requestManager, Utils.parseUriOrNull(composition.originalUrl)).dontAnimate().dontTransform()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(previewOriginal);

            // The file extension taken from the result URL decides the decoder below.
            final String previewUrl = composition.resultUrl;
            final Uri previewUri = Utils.parseUriOrNull(previewUrl);
            final String previewExt = MimeTypeMap.getFileExtensionFromUrl(previewUrl);
            // When isGifExtension accepts the extension, the result is decoded as a GifDrawable; otherwise it
            // loads as a still image.
            if (AppHelpers.isGifExtension(previewExt)) {
                requestManager.as(GifDrawable.class).load(previewUri).dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(previewLarge);
            } else {
                GlideUtils.load(requestManager, previewUri).dontAnimate().dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(previewLarge);
            }

            // Video needs both the player view and the still preview, which
            // onPreviewVisibilityChanged toggles.
            if (showVideo && videoView != null && previewLarge != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

                // Playback goes through VideoProxy's URL when it returns one and falls back to the
                // direct URL when that is empty.
                final String proxyUrl = VideoProxy.getProxyUrl(context, composition.resultPreviewVideoUrl);
                final Uri videoUri = Utils.parseUriOrNull(TextUtils.isEmpty(proxyUrl) ? composition.resultPreviewVideoUrl : proxyUrl);
                // The manager is tied to this fragment's lifecycle and starts at the shared sound
                // volume.
                videoManager = new VideoPlayerManager(getLifecycle(), context, videoView, videoUri, NewPhotoChooserActivity.soundVolume(), new VideoPlayerFactory$SimplePlayerEventsListener() {
                    @Override
                    public void setPlaying(boolean playing) {
                        // The still preview follows onPreviewVisibilityChanged instead.
                    }

                    @Override
                    public void onPreviewVisibilityChanged(boolean visible) {
                        if (!UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            previewLarge.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                }) {
                    // resume only plays while deep-link mode is on, so once the user has moved to
                    // the full thread a lifecycle resume does not restart the hidden video.
                    @Override
                    public void resume() {
                        if (mShowDeeplinkCommentOnly) {
                            super.resume();
                        }
                    }
                };
            } else {
                // Without a video, the player view is removed and only the still images remain.
                videoView.setVisibility(View.GONE);
            }

            // Binds the detection icons inside the preview area to this composition.
            Utils.bindDetectionIcons(v, composition, false);
        }

        // Used both as the input's click listener and for its first focus. The handled flag makes
        // the deep-link exit and the add-comment analytics run once per view, while
        // finishActionMode runs on every call.
        final View.OnClickListener focusClickListener = new View.OnClickListener() {
            private boolean handled;

            @Override
            public void onClick(View view) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                finishActionMode();

                if (!handled) {
                    handled = true;
                    mShowDeeplinkCommentOnly = false;
                    imagesFrame.setVisibility(View.GONE);
                    if (videoManager != null) {
                        videoManager.stopPlayback();
                    }

                    final Context context = requireContext();
                    final String analyticId = composition.getAnalyticId();
                    final boolean isMeOwner = composition.meOwner;
                    AnalyticsEvent.logAddCommentTapped(context, analyticId, isMeOwner);
                }
            }
        };
        // android.R.id.button1 is the send button; its enabled state is driven by the text watcher
        // below.
        final View sendButton = v.findViewById(android.R.id.button1);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                // Guards against clicks delivered while the button is disabled, for example during
                // an in-flight post.
                if (!sendButton.isEnabled()) {
                    return;
                }

                // An open action mode absorbs the tap, so the first press only closes it.
                if (finishActionMode()) {
                    return;
                }

                final Context context = requireContext();

                // Without a token the login screen opens under request 51735; onActivityResult
                // reloads the comments when login succeeds.
                if (!UserToken.hasToken(context)) {
                    Intent intent = CompositionLoginActivity.createLoginIntent(context, CompositionLoginActivity.From.Comment, composition.id, false);
                    ToolbarActivity.withThemeExtra(getActivity(), intent);
                    startActivityForResult(intent, 51735);
                    return;
                }

                // Whitespace-only input is trimmed to nothing and ignored.
                final String currentComment = commentInput.getText().toString().trim();

                if (currentComment.length() == 0) {
                    return;
                }

                final String analyticId = composition.getAnalyticId();
                final boolean isMeOwner = composition.meOwner;
                final int length = currentComment.length();
                final int parentId = mParentCommentId;
                AnalyticsEvent.logCommentCreate(context, analyticId, isMeOwner, length, parentId);

                // Both controls are locked while the request is in flight. On failure both are
                // re-enabled; on success the input comes back empty, and the watcher leaves send
                // disabled because the length is 0.
                commentInput.setEnabled(false);
                sendButton.setEnabled(false);

                CompositionAPI client = RestClient.getClient(context);
                Call<Void> callback;
                // Example: with mParentCommentId 42 and mParentLink "@sam", the text "@sam nice"
                // posts as a reply to 42; if the user deleted "@sam", it posts as a top-level
                // comment.
                if (mParentCommentId > 0 && currentComment.contains(mParentLink)) {
                    callback = client.comment(composition.id, currentComment, mParentCommentId);
                } else {
                    callback = client.comment(composition.id, currentComment);
                }
                callback.enqueue(new Callback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        ErrorHandler.showError(CompositionCommentFragment.this.requireContext(), t, coordinatorLayout);

                        commentInput.setEnabled(true);
                        sendButton.setEnabled(true);
                    }

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        // A true result from handleResponseError is treated as success; on false,
                        // only the send button is re-enabled here and the input is re-enabled
                        // after this branch.
                        if (ErrorHandler.handleResponseError(getContext(), response)) {
                            // Observers of the composition's content Uri are told it changed, for
                            // example so they can refresh its comment count.
                            notifyCompositionChanged();

                            // Clearing the text runs the watcher while mParentLink is still set;
                            // with an empty string there is no '@', so the watcher leaves the
                            // reply target alone, and setParentComment then clears it.
                            commentInput.setText("");
                            postedNewComment = true;
                            CompositionCommentFragment.setParentComment(CompositionCommentFragment.this, null);

                            mShowDeeplinkCommentOnly = false;
                            // A silent reload restarts the loader at offset 0, so the new comment
                            // arrives with the first page.
                            reloadComments(true);
                        } else {
                            sendButton.setEnabled(true);
                        }

                        commentInput.setEnabled(true);
                    }
                });
            }
        });

        // Shows the remaining characters once fewer than 500 are left.
        final TextView leftCharsCounter = v.findViewById(R.id.left_chars_counter);

        commentInput.setFilters(commentFilters);
        commentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                String text = s.toString();
                // Only deletions (count 0) that cut into the reply link drop the whole link.
                // Example: with link "@sam", backspacing "@sam" to "@sa" gives index 0 and 3 < 4,
                // so the target is cleared and the text becomes "". The setText below re-enters
                // this watcher with mParentLink null, so it does not loop.
                if (!TextUtils.isEmpty(mParentLink) && count == 0) {
                    int index = text.lastIndexOf('@');
                    if (index != -1 && text.length() - index < mParentLink.length()) {
                        CompositionCommentFragment.setParentComment(CompositionCommentFragment.this, null);
                        s = s.subSequence(0, index);
                        text = s.toString();
                        commentInput.setText(s);
                    }
                }

                // The link does not count toward the length: "@sam hello" minus "@sam" and trimmed
                // is 5. A text holding only the link counts as 0 and keeps send disabled. Example:
                // 620 counted characters leave 380, which is below 500, so "380" is shown.
                final int commentLength = TextUtils.isEmpty(mParentLink) ? text.trim().length() : text.replace(mParentLink, "").trim().length();
                sendButton.setEnabled(commentLength > 0);
                final int leftChars = 1000 - commentLength;
                if (leftChars < 500) {
                    leftCharsCounter.setVisibility(View.VISIBLE);
                    leftCharsCounter.setText(Integer.toString(leftChars));
                } else {
                    leftCharsCounter.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Without a reply target, gaining focus behaves like the first click on the input; with
        // one, the reply path has already left deep-link mode, so focus only closes an action
        // mode.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                if (hasFocus) {
                    if (mParentCommentId == 0) {
                        focusClickListener.onClick(v);
                    } else {
                        finishActionMode();
                    }
                }
            }
        });

        commentInput.setOnClickListener(focusClickListener);

        // Pull-to-refresh is disabled; the layout serves only as a loading spinner toggled by the
        // load methods.
        refreshLayout = v.findViewById(android.R.id.widget_frame);
        AppHelpers.tintSwipeRefreshLayout(refreshLayout);
        refreshLayout.setEnabled(false);

        commentsList = v.findViewById(android.R.id.list);

        // Turning off change animations means a rebound comment row is redrawn in place instead of
        // cross-fading.
        SimpleItemAnimator defaultAnimator = (SimpleItemAnimator) commentsList.getItemAnimator();
        defaultAnimator.setSupportsChangeAnimations(false);

        emptyView = v.findViewById(R.id.empty);
        // Tapping the empty placeholder focuses the input and opens the keyboard.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                showKeyboard(CompositionCommentFragment.this);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // With reverse layout, adapter position 0 is drawn at the bottom, so
        // smoothScrollToPosition(0) moves to the bottom of the thread.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        commentsList.setLayoutManager(layoutManager);
        // Shares the host activity's view pool, so row views can be reused across lists that use
        // the same pool.
        commentsList.setRecycledViewPool(activity.getRecycledViewPool());
        commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                // The keyboard closes as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // The controller starts with the restored selection id and uses these callbacks to open
        // and close the fragment's action mode.
        choiceController = new CommentsAdapter.CommentChoiceController(
                mSelectedCommentId,
                new CommentsAdapter.CommentChoiceController.Callback() {
                    @Override
                    public CompositionCommentFragment getFragment() {
                        return CompositionCommentFragment.this;
                    }

                    @Override
                    public boolean startActionMode() {
                        return CompositionCommentFragment.this.startActionMode();
                    }
                    @Override
                    public boolean finishActionMode() {
                        return CompositionCommentFragment.this.finishActionMode();
                    }
                });

        // Tapping its button opens CompositionEditActivity under request 45136; a successful edit
        // reloads the thread in onActivityResult.
        addDescriptionAdapter = new LayoutAdapter(
                context, R.layout.comments_add_description_item, android.R.id.button1,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        if (finishActionMode()) {
                            return;
                        }

                        Activity activity = requireActivity();
                        final long compositionId = composition.id;
                        AnalyticsEvent.logButtonTappedWithExtras(activity, "add_description", Long.toString(compositionId), null, null);
                        final Intent intent = CompositionEditActivity.createIntent(activity.getApplicationContext(), composition, null);
                        ToolbarActivity.withThemeExtra(getActivity(), intent);
                        startActivityForResult(intent, 45136);
                    }
                });
        addDescriptionAdapter.setVisible(false);

        // Taps go through the shared listener, but long presses select the owner's comment only
        // when the current user owns the composition.
        ownerCommentsAdapter = new CommentsAdapter(context,
                true, choiceController, hashTagListener,
                new OnItemClickListener.OnItemLongClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                        longClickListener.onItemClick(holder, view);
                    }
                    @Override
                    public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
                        if (composition != null && composition.meOwner) {
                            return longClickListener.onItemLongClick(holder, view);
                        } else {
                            return false;
                        }
                    }
                });
        // Stable ids let the RecyclerView match rows across setComments calls.
        ownerCommentsAdapter.setHasStableIds(true);
        // Tapping the row either requests the next page from the existing loader or, when none
        // exists, starts the first load.
        loadMoreAdapter = new LayoutAdapter(
                context, R.layout.comments_load_more_item, false, android.R.id.text1,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        if (finishActionMode()) {
                            return;
                        }

                        // Deep-link mode is cleared first, because loadComments refuses to run
                        // while it is set.
                        mShowDeeplinkCommentOnly = false;

                        if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                            return;
                        }

                        // A page is still being loaded
                        final LoaderManager loaderManager = LoaderManager.getInstance(CompositionCommentFragment.this);
                        // A page request already in flight makes the tap a no-op; without a
                        // loader the first page is loaded instead.
                        final boolean loading = loadingMore || (loaderManager.hasRunningLoaders()
                                && loaderManager.getLoader(835456) != null && loaderManager.getLoader(835456).isStarted());
                        if (loading) {
                            return;
                        }

                        // The next page is keyed by the id of the last comment in the loader's
                        // current data, or 0 when it has none. Example: if the last comment has id
                        // 1200, the loader is forced with offset 1200; once endReached is set,
                        // taps do nothing.
                        Loader loader = loaderManager.getLoader(835456);
                        if (loader instanceof CommentsLoader) {
                            final CommentsLoader commentsLoader = ((CommentsLoader) loader);
                            if (commentsLoader.endReached) {
                                return;
                            }

                            int offset = 0;
                            final CompositionAPI.CommentFeed loaderData = (CompositionAPI.CommentFeed) commentsLoader.getData();
                            if (loaderData != null && !UtilsCommon.isEmpty(loaderData.comments)) {
                                final List<CompositionAPI.Comment> comments = loaderData.comments;
                                offset = comments.get(comments.size() - 1).id;
                            }

                            commentsLoader.offset = offset;
                            commentsLoader.forceLoad();
                            // Stays set until onSuccess or onError clears it, so repeated
                            // taps don't queue more pages.
                            loadingMore = true;
                            refreshLayout.setRefreshing(true);
                        } else {
                            loadComments();
                        }
                    }
                });
        // Both comment adapters receive the deep-linked comment so whichever one shows it can mark
        // it.
        ownerCommentsAdapter.setSelectedComment(deeplinkComment);

        commentsAdapter = new CommentsAdapter(context, false, choiceController, hashTagListener, longClickListener);
        commentsAdapter.setHasStableIds(true);
        commentsAdapter.setSelectedComment(deeplinkComment);

        // This order sets the stacking: with reverse layout, commentsAdapter sits at the bottom
        // and addDescriptionAdapter at the top, and findPositionInfo resolves positions in the
        // same order.
        final ArrayList<GroupAdapter> adapters = new ArrayList<>(4);
        adapters.add(commentsAdapter);
        adapters.add(loadMoreAdapter);
        adapters.add(ownerCommentsAdapter);
        adapters.add(addDescriptionAdapter);
        groupAdapter = new GroupRecyclerViewAdapter(logTag, adapters);

        commentsList.setAdapter(groupAdapter);

        // Created after the list and attached to the input, so mentions and tags typed there reach
        // hashTagListener.
        hashTagHelper = AppHelpers.createHashTagHelper(commentsList, null);
        hashTagHelper.handle(commentInput);

        // A selection that survived recreation reopens the action mode right away.
        if (mSelectedCommentId != -1) {
            startActionMode();
        }

        ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
        // Back first closes an open action mode, then asks before discarding unsent text through
        // LeaveDialogFragment; otherwise it returns false to let the activity handle it.
        toolbarActivity.setBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean canSave) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return false;
                }

                if (finishActionMode()) {
                    return true;
                }

                if (commentInput.getText().toString().trim().length() > 0) {
                    LeaveDialogFragment.show(getActivity(), true, canSave);
                    return true;
                }
                return false;
            }
        });

        // Registers a listener, built around this fragment, for connectivity changes observed
        // while the fragment's lifecycle is active.
        ConnectionLiveData.observeConnection(context, this, new CompositionCommentRestoreListener(this));
    }

    /**
     * Notifies observers of the content Uri built from "d/" plus the composition id, for example
     * "d/77" for id 77.
     */
    public final void notifyCompositionChanged() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        final String uriString = StringUtils.newBuilder("d/").append(composition.id).toString();
        final Uri uri = Utils.buildContentUri(uriString);
        getContext().getContentResolver().notifyChange(uri, null);
    }
    //endregion

    //<editor-fold desc="Resume/Pause">
    @Override
    public void onStart() {
        // The avatar is refreshed on every start, because login state can change while the
        // fragment is stopped.
        super.onStart();

        updateUserPic();

        Loader loader = LoaderManager.getInstance(this).getLoader(835456);
        // Loading starts here only when no loader exists yet and the network is up; old error
        // snackbars are hidden first.
        if (loader == null && UtilsCommon.isNetworkAvailable(requireContext())) {
            ErrorHandler.hideSnackbars();
            reloadComments(false);
        }
    }
    //endregion

    //<editor-fold desc="Saved State">
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // In deep-link mode only the single comment is listed and load-more is offered; otherwise
        // the first page starts loading.
        super.onActivityCreated(savedInstanceState);

        if (mShowDeeplinkCommentOnly) {
            loadMoreAdapter.setVisible(true);
            commentsAdapter.setComments(Collections.singletonList(deeplinkComment));
        } else {
            loadComments();
        }
    }
    //endregion

    //<editor-fold desc="Activity Result">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from any launched screen releases the blocker, so the next tap can navigate
        // again.
        if (!UtilsCommon.isDead(this)) {
            actionBlocker.blocked = false;
        }

        // After a successful login, ownership is recomputed from the new profile id before the
        // thread is reloaded silently.
        if (requestCode == 51735) {
            if (resultCode == Activity.RESULT_OK) {
                if (Profile.getUserId(getContext()) == composition.userUid) {
                    composition.meOwner = true;
                }

                notifyCompositionChanged();

                reloadComments(true);
            }
        }

        // After an edit, an open action mode is closed and the full thread is reloaded, leaving
        // deep-link mode.
        if (requestCode == 45136) {
            if (resultCode == Activity.RESULT_OK) {
                finishActionMode();
                notifyCompositionChanged();

                mShowDeeplinkCommentOnly = false;
                reloadComments(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //<editor-fold desc="Actions">
    public void hideKeyboard() {
        // The keyboard is hidden only when the comment input currently has focus.
        if (UtilsCommon.isDead(this)) {
            return;
        }

        if (commentInput != null) {
            Activity activity = getActivity();
            if (commentInput == activity.getCurrentFocus()) {
                Utils.hideKeyboard(activity, commentInput);
            }
        }
    }

    /**
     * Returns true only when a mode was open and was closed; callers treat true as "this tap was
     * used up".
     */
    public boolean finishActionMode() {
        if (!UtilsCommon.isDead(this) && actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * An existing loader restarts from offset 0, and silent also sets its needsCountRefresh flag.
     * Without a CommentsLoader it falls back to loadComments, which respects deep-link mode; the
     * restart path does not check it.
     */
    public final void reloadComments(boolean silent) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        Loader loader = LoaderManager.getInstance(this).getLoader(835456);
        if (loader instanceof CommentsLoader) {
            refreshLayout.setRefreshing(true);

            if (silent) {
                ((CommentsLoader) loader).needsCountRefresh = true;
            }
            ((CommentsLoader) loader).offset = 0;
            ((CommentsLoader) loader).forceLoad();
        } else {
            loadComments();
        }
    }

    /**
     * Does nothing in deep-link mode; otherwise it shows the spinner and starts loader 835456 with
     * this fragment as its callback.
     */
    public final void loadComments() {
        if (mShowDeeplinkCommentOnly) {
            return;
        }

        refreshLayout.setRefreshing(true);

        AppHelpers.startLoader(LoaderManager.getInstance(this), 835456, this);
    }
    //endregion

    //<editor-fold desc="Comment Callback">
    @Override
    public RetrofitLoader<CompositionAPI.CommentFeed, CompositionAPI> getLoader() {
        // Builds the loader with the composition id and its current comment count.
        Context context = requireContext();
        return new CommentsLoader(context, RestClient.getClient(context), composition.id, composition.amountComments);
    }

    @Override
    public void onError(Exception e) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        LoaderManager.getInstance(this).destroyLoader(835456);
        ErrorHandler.showErrorSnackbar(getActivity(), e, commentsList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                    return;
                }

                reloadComments(false);
            }
        }, true);
        refreshLayout.setRefreshing(false);
        loadingMore = false;
    }

    @Override
    public void onSuccess(Object o) {
        final CompositionAPI.CommentFeed feed = (CompositionAPI.CommentFeed) o;

        if (UtilsCommon.isDead(this)) {
            return;
        }

        commentsList.setEmptyView(emptyView);

        if (feed != null) {
            Loader loader = LoaderManager.getInstance(this).getLoader(835456);
            // endReached is read from the loader, since the feed itself is not inspected for it.
            boolean endReached = loader instanceof CommentsLoader && ((CommentsLoader) loader).endReached;

            // Any delivered feed ends deep-link mode and removes the preview.
            mShowDeeplinkCommentOnly = false;
            imagesFrame.setVisibility(View.GONE);
            if (videoManager != null) {
                videoManager.stopPlayback();
            }

            loadMoreAdapter.setVisible(!endReached);
            // The add-description row is shown only when the setting allows tags on share, the
            // current user owns the composition and the feed has no owner comment.
            addDescriptionAdapter.setVisible(Settings.isShowTagsOnShare(requireContext()) && composition.meOwner && feed.commentOwner == null);

            ownerCommentsAdapter.setComments(feed.commentOwner == null ? null : Collections.singletonList(feed.commentOwner));

            final int oldCount = commentsAdapter.getItemCount();
            List<CompositionAPI.Comment> comments = feed.comments;
            // The deep-linked comment is appended only when it is in neither the page nor the
            // owner slot. Example: page ids [50, 49] with deep comment 12 becomes [50, 49, 12],
            // copied first so the feed's list is left unchanged.
            boolean addDeeplinkComment = deeplinkComment != null;
            if (addDeeplinkComment) {
                for (CompositionAPI.Comment comment : comments) {
                    if (comment != null && comment.id == deeplinkComment.id) {
                        addDeeplinkComment = false;
                        break;
                    }
                }

                if (feed.commentOwner != null && feed.commentOwner.id == deeplinkComment.id) {
                    addDeeplinkComment = false;
                }

                if (addDeeplinkComment) {
                    comments = new ArrayList<>(comments);
                    comments.add(deeplinkComment);
                }
            }
            commentsAdapter.setComments(comments);
            // After a new post, or on the first load that brings comments, the list scrolls to
            // position 0; when the deep comment was appended, it scrolls to the last group
            // position instead.
            if (postedNewComment || (oldCount == 0 && !UtilsCommon.isEmpty(feed.comments))) {
                commentsList.smoothScrollToPosition(0);
            } else if (addDeeplinkComment) {
                commentsList.smoothScrollToPosition(groupAdapter.getItemCount() - 1);
            }
            postedNewComment = false;
        }

        loadingMore = false;
        refreshLayout.setRefreshing(false);
    }
    //endregion

    //<editor-fold desc="Handle User Pic">
    public final void updateUserPic() {
        final Context context = requireContext();

        if (UserToken.hasToken(context)) {
            String userPic = Profile.getProfilePicture(context);
            Glide.with(CompositionCommentFragment.this)
                    .asBitmap()
                    .load(Utils.parseUriOrNull(userPic))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.ic_add_comment)
                    .into(currentUserPic);
        } else {
            Glide.with(CompositionCommentFragment.this)
                    .clear(currentUserPic);
            currentUserPic.setImageResource(R.drawable.ic_add_comment);
        }
    }
    //endregion

    //<editor-fold desc="Action Mode">
    public ActionMode actionMode;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared before the dead check, so finishActionMode never sees a
            // finished mode even when the fragment is going away.
            actionMode = null;

            if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return;
            }

            final FragmentActivity activity = requireActivity();
            // The status bar color is restored through whichever activity type hosts the fragment.
            if (activity instanceof ToolbarActivity) {
                ((ToolbarActivity) activity).applyStatusBarColor(activity);
            } else {
                ((BaseActivity) activity).applyStatusBarColor(activity);
            }

            // Closing the mode also drops the selection highlight.
            if (choiceController != null) {
                choiceController.setSelectedId(-1);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                return false;
            }

            ((BaseActivity) getActivity()).setDefaultStatusBarColor();

            MenuInflater menuInflater = mode.getMenuInflater();
            // The menu is cleared before inflating so repeated creation does not stack items.
            menu.clear();

            final Context context = requireContext();

            final int profileId = Profile.getUserId(context);
            // Own description gives the description menu; a signed-in author of the comment, or
            // the composition owner, gets the owner menu; everyone else gets the report menu.
            // Example: the composition owner selecting a stranger's comment gets the owner menu.
            boolean isOwnDescription = mIsSelectedDescription && composition.userUid == profileId;
            boolean isOwnComment = UserToken.hasToken(context) && (mSelectedCommentUserId == profileId || composition.userUid == profileId);
            int menuId = isOwnDescription ? R.menu.mix_description_contextual : isOwnComment ? R.menu.new_photochooser_contextual : R.menu.abuse_contextual;
            menuInflater.inflate(menuId, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            // Only edit, delete and abuse are handled, and only while something is selected.
            if (UtilsCommon.isDead(CompositionCommentFragment.this) || mSelectedCommentId == -1 || (itemId != R.id.delete && itemId != R.id.abuse && itemId != R.id.edit)) {
                return false;
            }

            final FragmentActivity activity = requireActivity();
            // Edit reuses request 45136, so a saved edit reloads the thread through
            // onActivityResult.
            if (itemId == R.id.edit) {
                final String analyticId = composition.getAnalyticId();
                AnalyticsEvent.logEditCommentTapped(activity, analyticId, AnalyticsEvent.CommentOwner.Description);

                final Intent intent = CompositionEditActivity.createIntent(activity, composition, mSelectedCommentText);
                ToolbarActivity.withThemeExtra(getActivity(), intent);
                startActivityForResult(intent, 45136);
                return true;
            }

            final boolean delete = item.getItemId() == R.id.delete;
            final AnalyticsEvent.CommentOwner commentOwner = AnalyticsEvent.CommentOwner.get(activity, mSelectedCommentUserId, composition.userUid, mIsSelectedDescription);
            if (delete) {
                // Deleting a description logs the composition id, because a description has no
                // comment id of its own.
                final long commentId = mIsSelectedDescription ? composition.id : (long) mSelectedCommentId;
                AnalyticsEvent.logDeleteComment(activity, commentId, commentOwner);
            } else {
                AnalyticsEvent.logAddReport(activity, mSelectedCommentId, commentOwner);
            }

            CompositionAPI client = RestClient.getClient(activity);
            // Removing the description is done by setting it to an empty string; otherwise the
            // call deletes or reports the selected comment.
            Call<Void> call = mIsSelectedDescription
                    ? client.setDescription(composition.id, RestClient.getGson().toJson(new CompositionAPI.DescriptionHolder("")))
                    : delete ? client.deleteComment(composition.id, mSelectedCommentId) : client.abuseComment(composition.id, mSelectedCommentId);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                        return;
                    }

                    ErrorHandler.showError(requireContext(), t, coordinatorLayout);
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (UtilsCommon.isDead(CompositionCommentFragment.this)) {
                        return;
                    }

                    final Context context = requireContext();

                    // The mode is closed only after a successful response; on failure it stays
                    // open with the selection kept, so the user can retry.
                    if (ErrorHandler.handleResponseError(context, response)) {
                        if (delete) {
                            notifyCompositionChanged();

                            mShowDeeplinkCommentOnly = false;
                            reloadComments(true);

                            if (mIsSelectedDescription) {
                                // A sticky event carries the empty description for subscribers
                                // elsewhere in the app, including ones registered after it is
                                // posted.
                                EventBus.getDefault().postSticky(new DescriptionChangedEvent(composition.id, ""));
                            }
                        } else {
                            Utils.showToast(context, R.string.mixes_report_sent, ToastType.MESSAGE);
                        }

                        finishActionMode();
                    }
                }
            });
            return true;
        }
    };

    /**
     * Acts as a toggle: if a mode is already open, closing it counts as handled and no new mode
     * opens. The host is cast to CompositionCommentsActivity to reach its toolbar.
     */
    public boolean startActionMode() {
        if (UtilsCommon.isDead(this)) {
            return false;
        }

        if (finishActionMode()) {
            return true;
        }

        final CompositionCommentsActivity activity = (CompositionCommentsActivity) getActivity();
        actionMode = new ToolbarActionMode(activity, activity.toolbar, actionModeCallback, true);
        actionMode.setTitle(R.string.mixes_comments);
        return true;
    }
    //endregion

    //<editor-fold desc="Events">
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(final ProfileChangedEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        updateUserPic();
    }
    //endregion

    //<editor-fold desc="Destroy">
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //endregion
}
