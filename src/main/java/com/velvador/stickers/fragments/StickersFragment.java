/*
 * Shows a sticker collection screen: a side list of sticker groups read through a cursor loader,
 * and a content pane that holds an ImageSourceFragment for the selected group. On resume the
 * loader reads the collection, and showGroups stores the groups, turns a group name remembered
 * from the last session into an index, and binds or refreshes the GroupAdapter. selectGroup is the
 * one path that changes the selection: it moves the row highlight, fills the top panel's name and
 * buy or download buttons, sets the host activity's current group, reuses or replaces the content
 * fragment, and saves the group name. Clicks on a row and on its action icon both pass through
 * selectGroup first. The list sits in either a collapsible TwoPaneLayout drawer, whose progress
 * fades the row titles, or a static panel.
 */
package com.velvador.stickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.ui.TwoPaneLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.activity.SticksCollection;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.data.StickerCollectionSource;
import com.velvador.stickers.data.StickerImpl;
import com.velvador.stickers.loaders.StickerCollectionCursorLoader;
import com.velvador.stickers.models.StickersGroup;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.view.DividerItemDecoration;

import java.util.ArrayList;

/**
 * Must be hosted by a SticksCollection activity, because selectGroup, the click listeners and the
 * top panel buttons all cast getActivity() to it.
 */
public class StickersFragment extends ToolbarFragment {

    /**
     * Null until onCreateView runs, which is why showGroups and selectGroup check it before use.
     */
    public RecyclerView drawerList;
    /**
     * Latest groups read from the loader cursor; while it is null, getGroup returns null for any
     * index.
     */
    public ArrayList<StickersGroup> groups;

    public static final int defaultPosition = 0;
    /**
     * Starts one past defaultPosition, so index 1 is selected when neither saved state nor a
     * matching pending group name sets another index; saved under cur_group_pos.
     */
    public int currentGroupIndex = defaultPosition + 1;
    public StickerCollectionSource collectionSource;
    /**
     * Group name to select once groups arrive; showGroups clears it after a single lookup, whether
     * or not a group matched.
     */
    public String pendingGroupName;
    public NaviDrawer drawer;

    /**
     * Last alpha applied to row titles by MiniDrawer; compared first so that repeated progress
     * values skip the loop over rows.
     */
    public float itemAlpha = 1f;
    /**
     * With factor 1.5 this curve is input cubed; MiniDrawer feeds it twice the drawer progress, so
     * progress 0.25 gives 0.5^3 = 0.125.
     */
    public final Interpolator alphaInterpolator = new AccelerateInterpolator(1.5f);
    public View stickerGroupBar;
    public View rootView;

    /**
     * Lifts the sticker group bar while the sticker list is scrolled away from its top.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Starts at -1, which never equals a target of 0 or 4dp in pixels, so the first scroll
        // that needs a new elevation always animates.
        private int lastOffset = -1;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (stickerGroupBar == null) {
                return;
            }
            final int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
            final boolean atZero = verticalScrollOffset == 0;
            // At the very top the bar targets elevation 0; any scrolled position targets 4dp
            // converted to pixels.
            int offset = atZero ? 0 : UtilsCommon.dpToPx(4);

            // Returns when the bar already has the target elevation or an animation toward it has
            // already started, so steady scrolling does not restart the 300 ms animation on every
            // callback.
            if (stickerGroupBar.getTranslationZ() == offset || lastOffset == offset) {
                return;
            }
            lastOffset = offset;
            stickerGroupBar.animate().translationZ(offset).setDuration(300L).start();
        }
    };

    /**
     * Row click handler; the row's tag is its adapter position, set in onBindViewHolder and
     * cleared on recycle, so views without an Integer tag are ignored.
     */
    public final View.OnClickListener groupSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isFragmentInvalid(StickersFragment.this) || isRecentlyPaused() || v == null || !(v.getTag() instanceof Integer))
                return;

            int idx = (Integer) v.getTag();
            selectGroup(idx);

            StickersGroup group = getGroup(idx);
            Context context = v.getContext();
            // Analytics gets the literal text null when the index has no group.
            String groupName = "null";
            if (group != null)
                groupName = group.groupName;
            IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(context);
            EventParams.Builder builder = EventParams.builder();
            builder.putString("groupName", groupName);
            tracker.logEvent(context, "stickers_group_selected", builder.getParams());

            // On phones in portrait the drawer is opened after a pick; tablet and landscape
            // layouts leave it as it is.
            if (drawer != null && !getResources().getBoolean(R.bool.stckr_is_tablet) && !getResources().getBoolean(R.bool.landscape))
                drawer.open();
        }
    };

    /**
     * Action icon handler: selects the group, then for a group not yet loaded asks the activity to
     * buy it when paid or to download it otherwise; a loaded group is only selected.
     */
    public final View.OnClickListener groupActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.isFragmentInvalid(StickersFragment.this) || isRecentlyPaused() || v == null || !(v.getTag() instanceof Integer))
                return;

            int idx = (Integer) v.getTag();
            selectGroup(idx);
            StickersGroup group = getGroup(idx);
            if (group != null) {
                SticksCollection activity = (SticksCollection) getActivity();
                if (group != activity.stickersGroup)
                    activity.stickersGroup = group;
                if (!group.isLoaded()) {
                    if (group.isPaid(activity.getApplicationContext()))
                        activity.requestStickerGroup(null, true);
                    else
                        activity.promptDownload(null);

                }
            }
        }
    };

    /**
     * Called from onLoadFinished with each cursor read, so it can run many times; the adapter is
     * created once and refreshed afterwards.
     */
    public void showGroups(ArrayList<StickersGroup> groups) {

        this.groups = groups;
        if (pendingGroupName != null) {
            // The first group whose name equals the pending name wins and null entries are
            // skipped; with no match currentGroupIndex keeps its earlier value.
            for (int i = 0; i < groups.size(); i++) {
                StickersGroup group = groups.get(i);
                if (group == null || !pendingGroupName.equals(group.groupName))
                    continue;

                currentGroupIndex = i;
                break;


            }
            pendingGroupName = null;
        }

        if (drawerList != null) {
            if (drawerList.getAdapter() instanceof GroupAdapter) {
                GroupAdapter adapter = (GroupAdapter) drawerList.getAdapter();
                adapter.updateContentAndFocus(groups, currentGroupIndex);
            } else {
                GroupAdapter adapter = new GroupAdapter(getContext(), groups, currentGroupIndex,
                        Glide.with(this), groupSelectListener, groupActionListener);
                drawerList.setAdapter(adapter);
            }
            // Scrolls so one row above the selection stays visible, except for row 0 and rows
            // within the last screenful. Example: if dpToPx(48) is 144 px on a 1920 px screen,
            // maxCount is 13; with 30 groups and index 10, 10 < 17, so the list scrolls to
            // position 9.
            try {
                int rightOffset = 0;
                int idemItemWidth = UtilsCommon.dpToPx(48);
                int maxCount = DisplayDimension.screenHeight / idemItemWidth;
                if (currentGroupIndex > 0 && currentGroupIndex < groups.size() - maxCount)
                    rightOffset = 1;

                drawerList.scrollToPosition(currentGroupIndex - rightOffset);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        selectGroup(currentGroupIndex);
    }

    /**
     * The index is not range checked: one past the end gives a null group, which yields image
     * source -1, leaves the top panel unchanged and sets the activity's group to null.
     */
    public final void selectGroup(int groupIndex) {
        currentGroupIndex = groupIndex;

        // notifyDataSetChanged rebinds every visible row, and onBindViewHolder compares each
        // position with selectedPosition to move the highlight.
        if (drawerList != null && drawerList.getAdapter() instanceof GroupAdapter) {
            GroupAdapter adapter = (GroupAdapter) drawerList.getAdapter();
            adapter.selectedPosition = currentGroupIndex;
            adapter.notifyDataSetChanged();
        }

        Bundle args = new Bundle();
        // image source index: 1 for recent stickers, 0 for a sticker group, -1 without a group
        final int target;

        StickersGroup group = getGroup(groupIndex);
        // The recent stub is matched before the null check and passes no group name or title id,
        // only its image source index.
        if (group instanceof StickersGroup.RecentStub)
            target = 1;
        else if(group !=null ){

        final int targetTabTitle = StickerImpl.defaultType;
        final String groupStripTitle = group.groupName;

        args.putString("sticks_group_name", groupStripTitle);
        args.putString("sticks_group_title_id", group.title);
        target = 0;
    }else
        {
            target = -1;
        }

        if (group != null) {

            Context context = getContext();
            TextView textView = rootView.findViewById(R.id.top_panel_group_name);
            textView.setText(group.getName(context));

            TextView btnBuy = (TextView) rootView.findViewById(R.id.top_panel_group_action_buy);
            TextView btnDwnld = rootView.findViewById(R.id.top_panel_group_action_download);
            // Paid wins: an unloaded paid group shows only Buy, an unloaded free group only
            // Download, and a loaded group shows neither.
            boolean isPaid = !group.isLoaded() && group.isPaid(context);
            boolean isNeedDownload = !isPaid && !group.isLoaded();
            btnBuy.setVisibility(isPaid ? View.VISIBLE : View.GONE);
            btnDwnld.setVisibility(isNeedDownload ? View.VISIBLE : View.GONE);
            if (isPaid)
                group.setPriceText(btnBuy);
        }
        SticksCollection sticksCollection = (SticksCollection) getActivity();
        sticksCollection.stickersGroup = group;
        args.putInt("image_src_idx", target);

        ImageSourceFragment imageSourceFragment;
        FragmentManager fm = getChildFragmentManager();
        String tagName = "StickerStripsFragment";
        // The current content fragment is reused only when it was made for the same image source
        // index; moving between recent (1), a group (0) and none (-1) always replaces it.
        Fragment fragment = fm.findFragmentById(R.id.content_pane);
        if (fragment instanceof ImageSourceFragment) {
            final ImageSourceFragment imageSourceFragment1 = (ImageSourceFragment) fragment;
            boolean isSourceEquals = fragment.getArguments() != null && target == fragment.getArguments().getInt("image_src_idx", -1);
            if (isSourceEquals) {
                imageSourceFragment = imageSourceFragment1;
                // New arguments are stored and images reloaded only once the fragment's source is
                // ready; otherwise this branch reloads nothing.
                if (imageSourceFragment.source.isReady()) {
                    imageSourceFragment.arguments = args;
                    imageSourceFragment.loadImages(false);
                    // Posted so it runs after the list has handled the reload; if the fragment
                    // cannot return to its last position the list goes back to the top, and the
                    // getView check skips this once the fragment's view is gone.
                    imageSourceFragment.list.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageSourceFragment1.getView() != null
                                    && !imageSourceFragment1.focusToLastPosition())
                                imageSourceFragment1.list.scrollToPosition(0);
                        }
                    });
                }
            } else {
                imageSourceFragment = new ImageSourceFragment();
                imageSourceFragment.setArguments(args);
                FragmentTransaction bsr = fm.beginTransaction();
                bsr.replace(R.id.content_pane, imageSourceFragment, tagName);
                bsr.commit();
            }
        } else {
            imageSourceFragment = new ImageSourceFragment();
            imageSourceFragment.setArguments(args);
            FragmentTransaction bsr = fm.beginTransaction();
            bsr.replace(R.id.content_pane, imageSourceFragment, tagName);
            bsr.commit();
        }
        // The listener is stored on the fragment in every case, and is added to its list only when
        // that list already exists.
        imageSourceFragment.scrollListener = scrollListener;
        if (imageSourceFragment.list != null && scrollListener != null)
            imageSourceFragment.list.addOnScrollListener(scrollListener);

        // onCreate reads this name back as the pending group on the next fresh start.
        if (group != null) {
            String groupName = group.groupName;
            String eventKey = "KEY_LAST_STICKER_GROUP_NAME_NEW";
            sticksCollection.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                    .putString(eventKey, groupName)
                    .apply();
        }
    }

    /**
     * Returns null when groups are not loaded or the index is past the end; a negative index
     * reaches ArrayList.get, which throws.
     */
    public final StickersGroup getGroup(int groupIndex) {
        StickersGroup result = null;
        if (groups != null && groups.size() > groupIndex)
            result = groups.get(groupIndex);
        return result;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Context context = getContext();
        collectionSource = new StickerCollectionSource(context);
        // A restored instance keeps its saved index. On a fresh start, a current event that
        // differs from the stored one selects index 1; otherwise the last used group name, or
        // popular, is looked up when groups load.
        if (savedState != null) {
            currentGroupIndex = savedState.getInt("cur_group_pos");
        } else {
            String todayEvent = StickerCollectionSource.getCurrentEvent();
            SharedPreferences preferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
            String lastEvent = null;
            if (preferences != null)
                lastEvent = preferences.getString("KEY_LAST_STICKER_EVENT", null);
            if (todayEvent != null && !TextUtils.equals(todayEvent, lastEvent)) {
                currentGroupIndex = defaultPosition + 1;
            } else {
                SharedPreferences groupPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                pendingGroupName = groupPreferences != null
                        ? groupPreferences.getString("KEY_LAST_STICKER_GROUP_NAME_NEW", "popular")
                        : "popular";
            }
            // Stores the event whenever it changed, a change to null included, so the jump to
            // index 1 happens only on the first fresh start after each change.
            if (!TextUtils.equals(todayEvent, lastEvent))
                context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                        .putString("KEY_LAST_STICKER_EVENT", todayEvent)
                        .apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept because selectGroup looks up the top panel views through it.
        View view = rootView = inflater.inflate(R.layout.stckr_stickers_fragment, container, false);
        FragmentActivity activity = getActivity();

        // setup drawer
        final View naviView = rootView.findViewById(R.id.drawer_layout);
        // A TwoPaneLayout in the layout gets a collapsible drawer; any other layout gets a static
        // drawer whose open does nothing.
        drawer = naviView instanceof TwoPaneLayout ? new MiniDrawer((TwoPaneLayout) naviView) : new StaticDrawer();
        drawer.init(activity);
        // MiniDrawer ignores the listener passed here and installs its own progress handler that
        // fades the row titles.
        drawer.setDrawerListener(new NaviDrawer.DrawerListener() {
        });

        drawerList = (RecyclerView) rootView.findViewById(R.id.drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(activity));
        drawerList.addItemDecoration(new DividerItemDecoration());
        // The top panel buttons pass no group; selectGroup has already set the activity's
        // stickersGroup to the group shown.
        rootView.findViewById(R.id.top_panel_group_action_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentInvalid(StickersFragment.this))
                    return;
                SticksCollection activity = (SticksCollection) getActivity();
                activity.requestStickerGroup(null, false);
            }
        });
        rootView.findViewById(R.id.top_panel_group_action_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isFragmentInvalid(StickersFragment.this))
                    return;
                SticksCollection activity = (SticksCollection) getActivity();
                activity.promptDownload(null);
            }
        });
        stickerGroupBar = rootView.findViewById(R.id.sticker_group_bar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a fixed id, initLoader reuses the existing loader on later resumes and hands its
        // last cursor back to onLoadFinished rather than building a new loader.
        LoaderManager.getInstance(this).initLoader(1005, null, loaderCallbacks);
    }

    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            return new StickerCollectionCursorLoader(getContext(), collectionSource, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            try {
                // A null or closed cursor is ignored; errors while reading or showing groups are
                // only logged.
                if (data != null && !data.isClosed())
                    showGroups(StickerCollectionSource.readGroups(data));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so the same group is selected after recreation.
        outState.putInt("cur_group_pos", currentGroupIndex);
    }


    /**
     * Each row has a group icon, a title, an action icon for lock or download, and a marker shown
     * for new groups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
        public ImageView iconView;
        public TextView titleView;
        public ImageView actionIcon;
        public ImageView groupIcon;
        public static final int layoutId = R.layout.stckr_stickers_navi_item;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(layoutId, parent, false));
            iconView = (ImageView) itemView.findViewById(android.R.id.icon1);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            actionIcon = (ImageView) itemView.findViewById(android.R.id.icon2);
            groupIcon = (ImageView) itemView.findViewById(android.R.id.icon);
        }

        @Override
        public void recycle() {
            // Drops the click listeners so a recycled row cannot fire for a position it no longer
            // shows.
            itemView.setOnClickListener(null);
            actionIcon.setOnClickListener(null);
        }
    }

    public static class GroupAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * selectGroup writes this field directly and then calls notifyDataSetChanged.
         */
        public int selectedPosition = defaultPosition;
        public final Context context;
        public final LayoutInflater inflater;
        public ArrayList<StickersGroup> groups;
        public final RequestManager glide;
        public final View.OnClickListener actionClickListener;
        public final View.OnClickListener itemClickListener;

        public GroupAdapter(Context context, ArrayList<StickersGroup> groups, int selectedPosition,
                     RequestManager glide, View.OnClickListener itemClickListener, View.OnClickListener actionClickListener) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.glide = glide;
            this.itemClickListener = itemClickListener;
            this.actionClickListener = actionClickListener;
            this.groups = groups;
            this.selectedPosition = selectedPosition;
        }

        void updateContentAndFocus(ArrayList<StickersGroup> groups, int selectedPosition) {
            this.groups = groups;
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            // Clearing the tags makes the click listeners' Integer check reject rows that are no
            // longer bound.
            holder.itemView.setTag(null);
            holder.actionIcon.setTag(null);
            holder.actionIcon.setImageDrawable(null);
            // Cancels any Glide load still pending for the recycled icon so it cannot land in a
            // reused row.
            glide.clear(holder.iconView);
            holder.recycle();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {
                holder.itemView.setTag(position);
                holder.actionIcon.setTag(position);

                boolean focus = position == selectedPosition;
                focus(holder.itemView, holder.titleView, focus);

                StickersGroup group = groups.get(position);
                holder.titleView.setText(group.getName(context));
                // Title alpha is reset to opaque on every bind, so a row bound while the drawer is
                // partly closed stays opaque until the next progress callback.
                ViewCompat.setAlpha(holder.titleView, 1);

                // An unloaded group shows a lock icon if paid and a download icon if free; a
                // loaded group hides the icon.
                boolean needDownload = !group.isLoaded();
                boolean isPaid = group.isPaid(context);
                holder.actionIcon.setVisibility(needDownload ? View.VISIBLE : View.GONE);
                if (needDownload)
                    holder.actionIcon.setImageResource(isPaid ? R.drawable.stckr_ic_lock : R.drawable.stckr_ic_download);
                // The last argument tells setIcon whether this row is the selected one.
                group.setIcon(context, glide, holder.iconView, position == selectedPosition);

                holder.groupIcon.setVisibility(group.isNew ? View.VISIBLE : View.GONE);

                Utils.ToastInspector toastInspector = Utils.toastInspector;
                holder.itemView.setOnClickListener(itemClickListener);
                holder.actionIcon.setOnClickListener(actionClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the layout id for every position gives all rows a single view type.
            return ViewHolder.layoutId;
        }

        /**
         * Selected rows get the selected background colour and the theme's accent text colour;
         * other rows get the default background and text colour.
         */
        private void focus(View itemView, TextView titleView, boolean isFocused) {
            if (itemView != null) {
                itemView.setBackgroundResource(isFocused ? R.color.stckr_stickers_navi_selected
                        : R.drawable.stckr_sticker_navi_bg);
            }
            if (titleView != null) {
                int textColor = isFocused ? MaterialColors.getColor(titleView, R.attr.stckr_accent)
                        : titleView.getResources().getColor(R.color.stckr_stickers_navi_text);
                titleView.setTextColor(textColor);
            }
        }

        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }
    }

    /**
     * Lets the fragment drive a collapsible drawer and an always shown list through the same
     * calls.
     */
    public static abstract class NaviDrawer {

        public abstract void open();

        public abstract boolean isOpen();

        public abstract void init(Activity activity);

        public abstract void setDrawerListener(StickersFragment.NaviDrawer.DrawerListener drawerListener);

        /** Closes an open drawer; drawers that are always shown stay as they are. */
        public void close() {
        }

        public interface DrawerListener {
        }
    }

    /**
     * Used when the list is always on screen: isOpen is always false and open, init and
     * setDrawerListener do nothing.
     */
    public static class StaticDrawer extends StickersFragment.NaviDrawer {

        @Override
        public void open() {
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void init(Activity activity) {
            //not required
        }

        @Override
        public void setDrawerListener(StickersFragment.NaviDrawer.DrawerListener drawerListener) {
            //not required
        }
    }

    /**
     * Non-static so its progress handler can reach drawerList, itemAlpha and alphaInterpolator of
     * the fragment.
     */
    public class MiniDrawer extends StickersFragment.NaviDrawer {
        public TwoPaneLayout twoPaneLayout;

        public MiniDrawer(TwoPaneLayout view) {
            this.twoPaneLayout = view;
        }

        @Override
        public void open() {
            twoPaneLayout.openDrawer(true);
        }

        @Override
        public boolean isOpen() {
            return twoPaneLayout.isDrawerOpen();
        }

        @Override
        public void init(Activity activity) {
            // The drawer is opened as soon as it is set up.
            twoPaneLayout.openDrawer(true);
        }

        @Override
        public void setDrawerListener(final StickersFragment.NaviDrawer.DrawerListener drawerListener) {
            twoPaneLayout.setDrawerListener(new TwoPaneLayout.DrawerListener() {

                @Override
                public void onDrawerProgress(float progress) {
                    // Titles stay opaque over the second half of the progress; in the first half
                    // the doubled progress goes through the interpolator, so progress 0.4 gives
                    // 0.8^3 = 0.512.
                    float alpha = progress > .5f ? 1f : alphaInterpolator.getInterpolation(progress * 2f);
                    if (drawerList != null && alpha != itemAlpha) {
                        itemAlpha = alpha;
                        int count = drawerList.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = drawerList.getChildAt(i);
                            // Only titles of rows currently attached are faded; rows bound later
                            // are reset to opaque in onBindViewHolder.
                            ViewHolder vh = (ViewHolder) drawerList.getChildViewHolder(child);
                            if (vh != null)
                                ViewCompat.setAlpha(vh.titleView, itemAlpha);
                        }
                    }
                }
            });
        }
    }

}
