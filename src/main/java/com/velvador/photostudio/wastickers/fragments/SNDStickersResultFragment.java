package com.velvador.photostudio.wastickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.analytics.ListCollector;
import com.velvador.photostudio.utils.analytics.UniqueListCollector;
import com.velvador.photostudio.wastickers.SNDShareReceiver;
import com.velvador.photostudio.wastickers.SNDStickerAdapter;
import com.velvador.photostudio.wastickers.SNDStickersChangedEvent;
import com.velvador.photostudio.wastickers.SNDStickersHeaderAdapter;
import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.config.WASticker;
import com.velvador.photostudio.wastickers.provider.WAWhitelistCheck;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.HeaderClickCallback;
import unnamed.StickerItemClickListener;
import unnamed.UpdateRunnable;
import unnamed.StickersResultOptionClickListener;

/**
 * Shows the user's stickers or, when there are none, the config's promo stickers. Header and
 * overlay buttons follow which list is shown and whether export is possible.
 */
public class SNDStickersResultFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.makeLogTag(SNDStickersResultFragment.class.getSimpleName());

    public RecyclerView recyclerView;
    public View createStickersView;
    public View overlayButtonContainer;
    public TextView exportButton;
    public TextView updateButton;
    public View changePhotoButton;

    public FullSpanGridLayoutManager layoutManager;
    public SNDStickerAdapter stickerAdapter;
    public LayoutAdapter headerAdapter;

    public OnItemClickListener itemClickListener;

    public boolean canExport;

    @State public boolean mTrackedUsersStickersTabViews;
    @State public boolean mTrackedPromoStickersTabViews;
    public SNDShareReceiver shareReceiver;

    public RecyclerView.OnScrollListener scrollListener;

    /**
     * Static, so the collected ids are shared by every instance of this fragment and outlive a
     * recreated view.
     */
    public static final UniqueListCollector usersViewCollector =
            new UniqueListCollector(1, 200);

    /**
     * Reports each bound user sticker's comboId, as a string, to the users collector.
     */
    public final SNDStickerAdapter.OnBindedCallback usersBindedCallback = new SNDStickerAdapter.OnBindedCallback() {
        @Override
        public void onBind(WAImage image) {
            if (UtilsCommon.isFragmentDetached(SNDStickersResultFragment.this)) return;

            usersViewCollector.collect(usersSendResolver,
                    Integer.toString(image.comboId));
        }
    };

    public static final UniqueListCollector promoViewCollector =
            new UniqueListCollector(1, 200);

    /**
     * Same as the users callback, but feeds the promo collector, which logs a different event.
     */
    public final SNDStickerAdapter.OnBindedCallback promoBindedCallback = new SNDStickerAdapter.OnBindedCallback() {
        @Override
        public void onBind(WAImage image) {
            if (UtilsCommon.isFragmentDetached(SNDStickersResultFragment.this)) return;

            promoViewCollector.collect(promoSendResolver,
                    Integer.toString(image.comboId));
        }
    };

    public void refresh() {
        if (UtilsCommon.isFragmentDetached(this)) return;
        updateViews();
    }

    /**
     * Sends nothing when detached, when the array is empty or when its first builder is null. Only
     * list[0] is logged.
     */
    public final ListCollector.SendResolver usersSendResolver = new ListCollector.SendResolver() {
        @Override
        public void onResolve(StringBuilder[] list) {
            if (UtilsCommon.isFragmentDetached(SNDStickersResultFragment.this)
                    || UtilsCommon.isEmptyArray(list)) return;

            if (list[0] == null) return;

            Context context = requireContext();
            String stringInViews = list[0].toString();

            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.put("state", "2");
            builder.put("value2", stringInViews);
            manager.logEvent("stickers_tab_result_shown", builder.build(), false);
        }
    };

    public final ListCollector.SendResolver promoSendResolver = new ListCollector.SendResolver() {
        @Override
        public void onResolve(StringBuilder[] list) {
            if (UtilsCommon.isFragmentDetached(SNDStickersResultFragment.this)
                    || UtilsCommon.isEmptyArray(list)) return;

            if (list[0] == null) return;

            Context context = requireContext();
            String stringInViews = list[0].toString();

            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.put("state", "start");
            builder.put("value2", stringInViews);
            manager.logEvent("stickers_tab_views", builder.build(), false);
        }
    };

    /**
     * Returns early until onViewCreated has bound the views. It is called again on every
     * SNDStickersChangedEvent.
     */
    public final void updateViews() {
        if (recyclerView == null
                || createStickersView == null
                || overlayButtonContainer == null) return;

        // The list and header layout may change below, so cached full-span answers are dropped and
        // the view returns to the top.
        layoutManager.fullSpanPositions.clear();
        layoutManager.moveToPosition(0);

        Context context = requireContext();

        SNDStickersModel snd = SNDStickersModel.load(context);

        // With no parent there is no config, so no promo list, no export and no pending config
        // stickers.
        SNDStickersTabFragment parentFragment = (SNDStickersTabFragment) getParentFragment();

        WAConfig config = parentFragment != null
                ? parentFragment.waConfig
                : null;

        ArrayList<WAImage> userStickers = snd.buildImageList(false);

        boolean anyUserStickers = !UtilsCommon.isEmptyCollection(userStickers);

        boolean hasNotAddedWastickers = false;

        // Looks for a config sticker that is not yet among the user's images and is not skipped
        if (anyUserStickers) {
            if (config != null
                    && !UtilsCommon.isEmptyCollection(config.stickers)) {
                for (WASticker ws : config.stickers) {
                    if (ws == null
                            || ws.compositionModel == null) continue;

                    // A config sticker counts only if its comboId is not yet a key in
                    // imagesByComboId and isSkip rejects it. The first match ends the search.
                    if (snd.imagesByComboId.get(ws.comboId) == null) {
                        if (!ws.isSkip(config.isClassifierNonStrict(), snd.locale)) {
                            hasNotAddedWastickers = true;
                            break;
                        }
                    }
                }
            }
        }

        // Promo stickers are built only when the user has none. Otherwise this stays null and is
        // never read.
        ArrayList<WAImage> wastickers = !anyUserStickers
                ? snd.fromConfig(config)
                : null;

        // Export needs a config that allows it, at least 3 user stickers and a passing whitelist
        // check, e.g. 2 stickers never export.
        canExport = config != null
                && config.isAllowExport()
                && anyUserStickers
                && userStickers.size() >= 3
                && WAWhitelistCheck.isWhitelisted(context.getPackageManager());

        // Shown only with no user stickers and a non-empty promo list.
        createStickersView.setVisibility(anyUserStickers || UtilsCommon.isEmptyCollection(wastickers)
                ? View.GONE
                : View.VISIBLE);
        overlayButtonContainer.setVisibility(anyUserStickers
                ? View.VISIBLE
                : View.GONE);
        // Exactly one of update and change-photo is visible.
        updateButton.setVisibility(hasNotAddedWastickers
                ? View.VISIBLE
                : View.GONE);
        changePhotoButton.setVisibility(!hasNotAddedWastickers
                ? View.VISIBLE
                : View.GONE);
        exportButton.setVisibility(canExport
                ? View.VISIBLE
                : View.GONE);

        if (anyUserStickers) {
            // Old count is taken before the swap, since the adapter is told how many items it had.
            int itemCount = stickerAdapter.getItemCount();
            stickerAdapter.images = userStickers;
            stickerAdapter.clickListener = itemClickListener;
            stickerAdapter.refreshFrom(itemCount);
        } else {
            int itemCount = stickerAdapter.getItemCount();
            stickerAdapter.images = wastickers;
            stickerAdapter.refreshFrom(itemCount);
        }

        // Picks which collector receives the comboIds of bound items.
        stickerAdapter.bindedCallback = anyUserStickers
                ? usersBindedCallback
                : promoBindedCallback;

        int headerLayout = getHeaderLayout(anyUserStickers,
                hasNotAddedWastickers,
                canExport);
        // Notifies only on an actual change, so an unchanged header is not rebound.
        if (headerAdapter.layoutRes != headerLayout) {
            headerAdapter.layoutRes = headerLayout;
            headerAdapter.refreshAll();
        }

        // Leaves room for the overlay buttons: with export (2 * 52 + 28) = 132 dp, without (1 * 52
        // + 28) = 80 dp. Without user stickers there is none.
        int bottomPadding = anyUserStickers
                ? UtilsCommon.dpToPx((canExport ? 2 : 1) * 52 + 28)
                : 0;

        recyclerView.setPadding(0, 0, 0, bottomPadding);

        // While the header (position 0) is the first visible item, the create view follows the
        // header's bottom less 84 dp, clamped at 0. Any other scroll position resets it to 0.
        scrollListener = new RecyclerView.OnScrollListener() {
            private final int bottomOffset = UtilsCommon.dpToPx(84);

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int position = layoutManager.findFirstVisibleItemPosition();
                if (position == 0) {
                    View child = layoutManager.findViewByPosition(0);
                    if (child != null) {
                        createStickersView.setTranslationY(
                                Math.max(0, child.getBottom() - bottomOffset));
                        return;
                    }
                }
                createStickersView.setTranslationY(0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        };

        // Repeated updateViews calls would otherwise stack listeners. This also removes any other
        // scroll listener on the view.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.postDelayed(new UpdateRunnable(this), 200L);

        // Each opening event is logged once; the flags survive state restore and are reset only on
        // a fresh creation.
        if (anyUserStickers) {
            if (!mTrackedUsersStickersTabViews) {
                VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.put("state", "2");
                manager.logEvent("stickers_tab_result_shown", builder.build(), false);
                mTrackedUsersStickersTabViews = true;
            }
        } else if (!mTrackedPromoStickersTabViews) {
            VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
            EventParams.Builder builder = EventParams.builder();
            builder.put("state", "start");
            manager.logEvent("stickers_tab_views", builder.build(), false);
            mTrackedPromoStickersTabViews = true;
        }
    }

    /**
     * Promo title without user stickers. Otherwise "ready" (when config stickers are pending) or
     * "with badge" (when none are), each with a WA variant when export is allowed.
     */
    private int getHeaderLayout(boolean userStickers,
                                boolean hasNotAddedWastickers,
                                boolean waExport) {
        int layoutRes;

        if (!userStickers) {
            layoutRes = R.layout.snd_sticker_title_item;
        } else if (hasNotAddedWastickers) {
            if (waExport) {
                layoutRes = R.layout.snd_sticker_title_ready_wa_item;
            } else {
                layoutRes = R.layout.snd_sticker_title_ready_item;
            }
        } else if (waExport) {
            layoutRes = R.layout.snd_sticker_title_ready_item_wa_with_badge;
        } else {
            layoutRes = R.layout.snd_sticker_title_ready_item_with_badge;
        }

        return layoutRes;
    }

    /**
     * Delivered on the main thread, since it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(SNDStickersChangedEvent event) {
        if (UtilsCommon.isFragmentDetached(this)) return;

        updateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a successful result, the parent shows the processing screen again
        if (requestCode == 45444) {
            if (resultCode == Activity.RESULT_OK) {
                SNDStickersTabFragment parentFragment =
                        (SNDStickersTabFragment) getParentFragment();
                // Does nothing if the parent is gone.
                if (Utils.isFragmentUnavailable(parentFragment)) return;

                parentFragment.getContext();
                FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
                SNDStickersProcessingFragment fragment = SNDStickersProcessingFragment.newInstance(
                        parentFragment.mSessionId,
                        null,
                        true);
                // Uses the parent's child manager, so the processing fragment takes the parent's
                // stickers_content_frame.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.stickers_content_frame, fragment, SNDStickersProcessingFragment.logTag);
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_snd_stickers_result, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, tying the receiver to the view's lifetime.
        if (shareReceiver != null) {
            requireContext().unregisterReceiver(shareReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Sends ids collected so far before the fragment leaves the foreground.
        promoViewCollector.flush(promoSendResolver);
        usersViewCollector.flush(usersSendResolver);

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventBusUtils.bindToFragment(this);

        ToolbarActivity activity = (ToolbarActivity) requireActivity();

        Context context = requireContext();

        shareReceiver = new SNDShareReceiver();
        context.registerReceiver(shareReceiver,
                new IntentFilter("com.velvador.photostudiopro.SHARE_ACTION"));

        // Only on a fresh creation. After recreation the flags come from the saved state.
        if (savedInstanceState == null) {
            mTrackedUsersStickersTabViews = false;
            mTrackedPromoStickersTabViews = false;
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(null);

        // 5 columns in landscape, 3 otherwise.
        int numColumns = context.getResources().getBoolean(com.velvador.stickers.R.bool.landscape)
                ? 5
                : 3;

        layoutManager = new FullSpanGridLayoutManager(context, numColumns);
        int spacing = UtilsCommon.dpToPx(8);
        RecyclerView.ItemDecoration itemDecoration =
                new FullSpanGridSpacingItemDecoration(
                        numColumns,
                        spacing,
                        true,
                        spacing, false) {
                    // Position 0 is always the header, since the header adapter is added first.
                    @Override
                    public void applyItemOffsets(Rect outRect, View view, int position, int itemCount, RecyclerView parent) {
                        // The header item gets no spacing
                        if (position == 0) {
                            outRect.set(0, 0, 0, 0);
                        } else {
                            super.applyItemOffsets(outRect, view, position, itemCount, parent);
                        }
                    }
                };

        recyclerView.setLayoutManager(layoutManager);
        // Shares view holders with the host activity's other lists.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(itemDecoration);

        SNDStickersTabFragment parentFragment = (SNDStickersTabFragment) getParentFragment();

        createStickersView = view.findViewById(R.id.create_stickers);
        overlayButtonContainer = view.findViewById(R.id.overlay_button_container);
        exportButton = view.findViewById(R.id.export);
        updateButton = view.findViewById(R.id.update);
        changePhotoButton = view.findViewById(R.id.change_photo);
        View.OnClickListener resultClickListener =
                new StickersResultOptionClickListener(this, parentFragment, context);
        createStickersView.setOnClickListener(resultClickListener);
        exportButton.setOnClickListener(resultClickListener);
        updateButton.setOnClickListener(resultClickListener);
        changePhotoButton.setOnClickListener(resultClickListener);
        itemClickListener = new StickerItemClickListener(this, context);
        ArrayList<GroupAdapter> adapters = new ArrayList<>(4);

        // A one-column title is used only when hosted in MainActivity.
        boolean oneColumnTitle = getActivity() instanceof MainActivity;
        headerAdapter = new SNDStickersHeaderAdapter(context,
                oneColumnTitle,
                new HeaderClickCallback(this, oneColumnTitle));

        stickerAdapter = new SNDStickerAdapter(context, null);

        // Order matters: the header must be position 0 for the decoration and the scroll listener.
        adapters.add(headerAdapter);
        adapters.add(stickerAdapter);

        GroupRecyclerViewAdapter adapter =
                new GroupRecyclerViewAdapter(SNDStickersResultFragment.TAG, adapters);
        recyclerView.setAdapter(adapter);

        // Fills the list for the first time; needs every view and adapter above.
        updateViews();
    }
}
