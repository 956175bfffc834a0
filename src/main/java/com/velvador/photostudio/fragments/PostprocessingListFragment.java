/*
 * Shows the bottom block of the postprocessing screen: a strip of tabs built from Settings and a
 * list of effects for the selected tab, filled by a loader. onViewCreated reads the arguments,
 * builds both lists and starts the loader. A tab tap stores the new tab in mResultInfo and
 * restarts the loader, and onCreateLoader reads that tab back. Effect taps and long presses go to
 * the hosting PostprocessingActivity or open a preview popup. The activity pushes progress back
 * through updateResultInfo, and updateSelection keeps the tab and effect highlights in step with
 * mResultInfo, which, with the kind and a tutorial flag, survives recreation through Icepick.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.NeuroPortraitEffectGroup;
import com.velvador.photostudio.adapters.groups.PostprocessingEffectGroup;
import com.velvador.photostudio.adapters.groups.PostprocessingNoEffectGroup;
import com.velvador.photostudio.adapters.groups.PostprocessingTabGroup;
import com.velvador.photostudio.controls.LineDrawable;
import com.velvador.photostudio.controls.recycler.FilledLinearLayoutManager;
import com.velvador.photostudio.controls.recycler.ListSpacingItemDecoration;
import com.velvador.photostudio.controls.tutorial.EffectsListHint;
import com.velvador.photostudio.loaders.PostprocessingCursorLoader;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ResultInfo;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Postprocessing;
import com.velvador.photostudio.models.config.PostprocessingTab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.analytics.ContentViewsCollector;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostprocessingListFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<List<TemplateModel>>, PostprocessingEffectGroup.OnBindedCallback, ContentViewsCollector.SendResolver {

    /**
     * Passed as the tag of the combined effects adapter built in onViewCreated.
     */
    public static final String groupTag = UtilsCommon.makeTag(PostprocessingListFragment.class.getSimpleName());

    /**
     * The argument keys are the ones onViewCreated reads.
     */
    public static PostprocessingListFragment newInstance(TemplateModel templateModel, ResultInfo resultInfo, Postprocessing.Kind postprocessingKind) {
        // onViewCreated re-reads the kind and template model from these arguments on every view
        // creation, but takes the result info from them only when there is no saved state.
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, templateModel);
        args.putParcelable(ResultInfo.EXTRA, resultInfo);
        args.putParcelable(Postprocessing.Kind.EXTRA, postprocessingKind);
        PostprocessingListFragment fragment = new PostprocessingListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Counts effect views; its send() is called on pause and before each tab switch, and this
     * fragment, as its SendResolver, logs the batch in sendViews.
     */
    public final ContentViewsCollector<Integer, String> effectsCollector = new ContentViewsCollector<>(200, "postprocessing_effects_collector", this, true);
    /**
     * Saved across recreation, so after a restore the first layout pass already counts as the
     * second and the tutorial check runs at once.
     */
    @State
    public boolean mFirstOnGlobalLayoutCalled = false;
    @Nullable
    public RecyclerView tabList;
    @Nullable
    public PostprocessingTabGroup tabGroup;
    @Nullable
    public RecyclerView effectsList;
    /**
     * Built in onViewCreated; when null or empty, onCreateLoader closes the activity and
     * updateSelection does nothing.
     */
    @Nullable
    public PostprocessingTab[] tabs;
    @Nullable
    public GroupRecyclerViewAdapter effectsAdapter;
    @Nullable
    public PostprocessingEffectGroup effectGroup;
    /**
     * Holds the selected tab and effect; tab taps and onCreateLoader write to it, and
     * updateResultInfo replaces it.
     */
    @Nullable
    @State
    public ResultInfo mResultInfo;

    /**
     * Re-read from the arguments in onViewCreated even when restored, so both values always match.
     */
    @State
    public Postprocessing.Kind mPostprocessingKind;

    /**
     * Both layout listeners in onViewCreated call this once. On a fresh start the first call only
     * sets the flag, and the second one runs the check. The check needs a PostprocessingActivity
     * outside a neuro portrait session, then asks the activity to show the tutorial if its key is
     * new.
     */
    public static void showTutorialIfNeeded(PostprocessingListFragment fragment) {
        if (!fragment.mFirstOnGlobalLayoutCalled) {
            fragment.mFirstOnGlobalLayoutCalled = true;
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (!(activity instanceof PostprocessingActivity))
            return;
        final PostprocessingActivity postprocessingActivity = ((PostprocessingActivity) activity);
        if (postprocessingActivity.isNeuroPortraitSession())
            return;
        // Constructor templates and plain templates get separate tutorial keys, so each is shown
        // once on its own.
        final String tag = postprocessingActivity.mTemplateModel instanceof ConstructorModel ? ConstructorActivity.logTag : PostprocessingActivity.TAG;
        boolean showTutorial = false;
        if (AppHelpers.isTutorialNew(postprocessingActivity, "effects_list_start_tutorial_" + tag)) {
            showTutorial = postprocessingActivity.showTutorial();
        }
        // The help icon stays visible unless a tutorial was actually shown.
        postprocessingActivity.setHelpIconVisible(!showTutorial);
    }

    /**
     * Resolves the tab to load. With tabPosition -1 it takes the first tab. Otherwise it uses the
     * stored index when the legacy id still matches there, or else searches all tabs by legacy id.
     * For example, index 3 with id "x" when only two tabs exist finds "x" at index 1. If nothing
     * matches, or the stored legacy id is empty, it falls back to the first tab and resets the
     * selection.
     */
    @NonNull
    @Override
    public Loader<List<TemplateModel>> onCreateLoader(int id, Bundle args) {
        // A bare Loader satisfies the non-null return while the activity closes.
        if (UtilsCommon.isEmpty(tabs)) {
            requireActivity().finish();
            return new Loader<>(requireContext());
        }
        // mResultInfo is set here, because onViewCreated returns before initLoader when it is
        // null.
        ResultInfo.PostprocessingTabPosition selection = mResultInfo.getSelectedTabPosition();
        PostprocessingTab tab = null;
        if (selection.tabPosition == -1) {
            tab = tabs[0];
        } else {
            if (!TextUtils.isEmpty(selection.tabLegacyId)) {
                if (selection.tabPosition < tabs.length && tabs[selection.tabPosition] != null && selection.tabLegacyId.equals(tabs[selection.tabPosition].legacyId)) {
                    tab = tabs[selection.tabPosition];
                } else {
                    for (PostprocessingTab returnTab : tabs) {
                        if (returnTab != null && selection.tabLegacyId.equals(returnTab.legacyId)) {
                            tab = returnTab;
                            break;
                        }
                    }
                }
            }
            if (tab == null) {
                tab = tabs[0];
                // Only this fallback rewrites the selection; the -1 case leaves it as is.
                mResultInfo.select(ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
            }
        }

        // Uses the same kind and the same last content id, mode and legacy-steps flag that
        // Settings used to build the tabs, so the loaded effects belong to the chosen tab.
        return new PostprocessingCursorLoader(getContext(), mPostprocessingKind, tab, mResultInfo.mainProcessingResult.getLastContentId(), mResultInfo.mainProcessingResult.mode, mResultInfo.mainProcessingResult.hasLegacySteps());
    }

    @Override
    public void onLoadFinished(Loader<List<TemplateModel>> loader, List<TemplateModel> data) {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        // Only the effects loader uses this id, the same one passed to initLoader and
        // restartLoader.
        if (loader.getId() == 1635147001) {
            if (data != null && mResultInfo != null) {
                effectGroup.setItems(data);
                // The adapter is attached only once data arrives, so the list shows nothing until
                // the first load. onLoaderReset detaches it again.
                if (effectsList.getAdapter() != effectsAdapter) {
                    effectsList.setAdapter(effectsAdapter);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TemplateModel>> loader) {
        if (effectsList != null) {
            effectsList.setAdapter(null);
        }
    }

    public void updateResultInfo(ResultInfo resultInfo) {
        mResultInfo = resultInfo;

        boolean selectableChanged = false;
        // An effect is selectable only while the result is in progress.
        boolean currentSelectable = resultInfo.isInProgress();

        // Only a change of the flag marks the selection for a forced refresh in updateSelection.
        if (effectGroup != null && currentSelectable != effectGroup.selectable) {
            selectableChanged = true;
            effectGroup.selectable = currentSelectable;
        }

        updateSelection(selectableChanged);
    }

    /**
     * Syncs both highlights with mResultInfo. The tab strip is touched only when it exists, which
     * means more than one tab. A moved tab also scrolls the effects list. Effect position 0 is the
     * leading item whatever its legacy id; any other selection is found by legacy id in
     * effectGroup and mapped to a position in the combined adapter, or stays -1 when absent.
     */
    public final void updateSelection(boolean selectableChanged) {
        if (mResultInfo == null || effectsAdapter == null || UtilsCommon.isEmpty(tabs)) {
            return;
        }
        ResultInfo.PostprocessingTabPosition tabSelection = mResultInfo.getSelectedTabPosition();

        boolean scrollToTab = false;
        if (tabGroup != null && tabs.length > 1) {
            if (tabSelection.tabPosition == -1) {
                // With no stored tab, the first tab is highlighted only if none is yet, so a tab
                // the user already sees is not reset.
                if (tabGroup.selectedPosition == -1) {
                    tabGroup.setSelectedPosition(0);
                }
            } else if (tabGroup.selectedPosition != tabSelection.tabPosition) {
                tabGroup.setSelectedPosition(tabSelection.tabPosition);
                scrollToTab = true;
            }
        }

        ResultInfo.PostprocessingPosition effectSelection = mResultInfo.getSelectedEffectPosition();

        int effectPosition = -1;

        if (effectSelection.effectPosition == 0 /*ignoring effectLegacyId*/) {
            effectPosition = 0;
        } else if (effectSelection.templateModel != null) {
            int groupPosition = effectGroup.indexOfLegacyId(effectSelection.effectLegacyId);
            if (groupPosition != -1) {
                effectPosition = effectsAdapter.toAdapterPosition(effectGroup, groupPosition);
            }
        }

        // Set again here so direct callers of this method also get the flag in sync.
        effectGroup.selectable = mResultInfo.isInProgress();
        // Clearing first makes the final call go from -1 to the target instead of repeating the
        // current value. This happens when selectability flipped or the position is unchanged.
        if ((selectableChanged || effectsAdapter.selectedPosition == effectPosition) && effectPosition != -1) {
            effectsAdapter.setSelectedPosition(-1);
        }
        effectsAdapter.setSelectedPosition(effectPosition);

        if (scrollToTab) {
            // After a tab change the list jumps to the selected effect, or to the top when the new
            // tab holds none.
            effectsList.scrollToPosition(effectPosition != -1 ? effectPosition : 0);
        }
    }

    @Override
    public void sendViews(StringBuilder allPostIds) {
        final Context context = getContext();
        // Only the EFFECTS and GIF kinds are logged as "postprocessing"; every other kind is
        // logged as "construct".
        AnalyticsEvent.logEffectViews(context, mPostprocessingKind != Postprocessing.Kind.EFFECTS && mPostprocessingKind != Postprocessing.Kind.GIF ? "construct" : "postprocessing", null, allPostIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_bottom_block, container, false);
    }

    @Override
    public void onPause() {
        // Flushes counted views before the fragment leaves the foreground.
        effectsCollector.send();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = requireArguments();
        final TemplateModel templateModel = (TemplateModel) arguments.getParcelable(TemplateModel.EXTRA);
        mPostprocessingKind = (Postprocessing.Kind) arguments.getParcelable(Postprocessing.Kind.EXTRA);
        // On recreation the field keeps the value that the @State save/restore carried over, so
        // selections made since creation are not lost.
        if (savedInstanceState == null) {
            mResultInfo = (ResultInfo) arguments.getParcelable(ResultInfo.EXTRA);
        }

        // The host must be a PostprocessingActivity; any other host fails this cast.
        final PostprocessingActivity activity = (PostprocessingActivity) requireActivity();

        // Leaving before any view is wired means the loader is never started for a missing result.
        if (mResultInfo == null) {
            activity.finish();
            return;
        }

        RequestManager requestManager = Glide.with(this);

        // The tabs depend on the kind and on the main result's last content id, mode and
        // legacy-steps flag, the same inputs later given to the loader.
        tabs = Settings.getPostprocessingTabs(activity, mPostprocessingKind, mResultInfo.mainProcessingResult.getLastContentId(), mResultInfo.mainProcessingResult.mode, mResultInfo.mainProcessingResult.hasLegacySteps());
        tabList = view.findViewById(R.id.tab_list);

        tabList.setBackground(new LineDrawable(1, MaterialColors.getColor(tabList, com.google.android.material.R.attr.colorSurfaceVariant)));
        tabList.setLayoutManager(new FilledLinearLayoutManager(activity));
        // Shares the activity's view pool, so tab cells can be reused across lists.
        tabList.setRecycledViewPool(activity.getRecycledViewPool());

        // The tab strip only shows with more than one tab. Otherwise it is hidden and tabGroup
        // stays null, so updateSelection skips tab syncing.
        if (tabs != null && tabs.length > 1) {
            // Storing the first tab with its legacy id makes onCreateLoader match it by id instead
            // of taking the -1 branch.
            if (mResultInfo.getSelectedTabPosition().tabPosition == -1) {
                mResultInfo.select(new ResultInfo.PostprocessingTabPosition(0, tabs[0].legacyId));
            }

            tabGroup = new PostprocessingTabGroup(activity, tabs, new OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                        return;
                    }

                    if (mResultInfo == null || tabGroup == null) {
                        return;
                    }

                    int tabPosition = vh.getAdapterPosition();
                    // A position of -1 (the holder has no adapter position) and a tap on the
                    // current tab are both ignored, so the loader is not restarted needlessly.
                    if (tabPosition == -1 || tabPosition == mResultInfo.getSelectedTabPosition().tabPosition) {
                        return;
                    }

                    // Views counted for the old tab are sent before its effects are replaced.
                    effectsCollector.send();

                    final PostprocessingTab tab = tabGroup.getItem(tabPosition);
                    if (tab == null) {
                        return;
                    }

                    String templateLegacyId = templateModel.getProcessingLegacyId();
                    String tabLegacyId = tab.legacyId;
                    Postprocessing.Kind kind = mPostprocessingKind;
                    AnalyticsEvent.PostprocessingSourceType type = templateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX;

                    final Context context = getContext();
                    // Constructor kinds log only the tab id and position. Other kinds also log the
                    // template id, the kind's analytic name and the type, which is COMBO for a
                    // CompositionModel and FX otherwise.
                    if (kind == Postprocessing.Kind.CONSTRUCTOR_ALL || kind == Postprocessing.Kind.CONSTRUCTOR_EFFECTS) {
                        VMAnalyticManager vmAnalyticManager = AnalyticsWrapper.getAnalyticManager(context);
                        EventParams.Builder eventParamsBuilder = EventParams.builder();
                        eventParamsBuilder.putString("tabLegacyId", tabLegacyId);
                        eventParamsBuilder.putString("tabPosition", Integer.toString(tabPosition));
                        vmAnalyticManager.sendEvent("construct_tab_selected", eventParamsBuilder.getParams(), false);
                    } else {
                        VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(context);
                        EventParams.Builder eventParamsBuilder = EventParams.builder()
                                .putString("templateLegacyId", templateLegacyId)
                                .putString("tabLegacyId", tabLegacyId)
                                .putString("tabPosition", Integer.toString(tabPosition))
                                .putString("postprocessingKind", kind.getAnalyticName())
                                .putString("type", type.value);

                        analyticManager.sendEvent("postprocessing_filter_tab_selected", eventParamsBuilder.getParams(), false);
                    }

                    // The selection must be stored before the restart, because onCreateLoader
                    // reads it back to pick the tab to load.
                    mResultInfo.select(new ResultInfo.PostprocessingTabPosition(tabPosition, tab.legacyId));
                    LoaderManager.getInstance(PostprocessingListFragment.this).restartLoader(1635147001, null, PostprocessingListFragment.this);
                }
            }, mResultInfo.mainProcessingResult.getLastContentId(), mResultInfo.mainProcessingResult.mode);

            tabList.setAdapter(tabGroup);
            // Posted so the scroll runs after the strip has its adapter and layout. The bounds
            // check skips a stored index that is beyond the tab count.
            tabList.post(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                        return;
                    }

                    final int tabPosition = mResultInfo.getSelectedTabPosition().tabPosition;

                    if (tabPosition >= 0 && tabGroup.tabs.length > tabPosition) {
                        tabList.scrollToPosition(tabPosition);
                    }
                }
            });
        } else {
            tabList.setVisibility(View.GONE);
        }

        effectsList = view.findViewById(android.R.id.list);

        int dividerHeight = activity.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider);
        effectsList.addItemDecoration(new ListSpacingItemDecoration(dividerHeight));

        // For most kinds this holds the no-effect group first and the effect group after it; the
        // neuro portrait kind holds only the effect group.
        ArrayList<GroupAdapter> effectsGroups = new ArrayList<>(2);

        // Keeps at most one preview popup. Releasing the press closes it, and so does its own
        // dismissal, which clears the field through the listener.
        PostprocessingEffectGroup.OnItemLongClickListener longClickListener = new PostprocessingEffectGroup.OnItemLongClickListener() {
            private PopupWindow popupWindow;

            @Override
            public void onItemTouchEnd(RecyclerView.ViewHolder vh, View v) {
                // Fires at the end of a touch; once the cell is no longer pressed, the preview
                // opened by the long press is closed.
                if (!UtilsCommon.isPressed(v) && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                    return;
                }
                if (mResultInfo == null) {
                    return;
                }
                int position = vh.getAdapterPosition();
                if (position == -1) {
                    return;
                }
                GroupRecyclerViewAdapter.PositionInfo groupPosition = effectsAdapter.findPositionInfo(position);
                // Taps on items outside effectGroup, such as the no-effect cell, are left to their
                // own group's listener.
                if (groupPosition == null || groupPosition.adapter != effectGroup) {
                    return;
                }
                TemplateModel effectModel = effectGroup.getTemplate(groupPosition.localPosition);
                if (effectModel == null) {
                    return;
                }
                // Tapping the selected effect does nothing, except for a multi-template that is
                // not in progress and whose legacy id equals the last composition step's. That tap
                // reopens the multi-photo chooser with the step's images. Any unselected effect is
                // passed to selectEffect with its image view.
                boolean alreadySelected = effectsAdapter.selectedPosition == position;
                CompositionStep compositionStep = null;
                if (alreadySelected && effectModel.isMultiTemplate() && !mResultInfo.isInProgress()) {
                    compositionStep = mResultInfo.getLastResultEvent().getLastStep();
                }
                final boolean forceMulti = compositionStep != null && TextUtils.equals(effectModel.legacyId, compositionStep.legacyId);
                if (!(alreadySelected && !forceMulti)) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof PostprocessingActivity) {
                        ResultInfo.PostprocessingTabPosition tabPosition = mResultInfo.getSelectedTabPosition();
                        // the neuro portrait list has no leading no-effect item
                        int effectsPosition = groupPosition.globalPosition + (mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT ? 1 : 0);
                        // For example, a neuro portrait effect at global position 2 is reported as
                        // 3, while other kinds keep 2.
                        ResultInfo.PostprocessingPosition itemPosition = new ResultInfo.PostprocessingPosition(tabPosition.tabPosition, tabPosition.tabLegacyId, effectsPosition, effectModel.legacyId, effectModel);
                        if (forceMulti) {
                            // The step's contents become the array of images the chooser starts
                            // with.
                            CropNRotateModel[] images = compositionStep.contents.toArray(new CropNRotateModel[compositionStep.contents.size()]);
                            ((PostprocessingActivity) activity).startMultiPhotoChooser(itemPosition, images, true, ((PostprocessingEffectGroup.ItemHolder) vh).image);
                        } else {
                            ((PostprocessingActivity) activity).selectEffect(itemPosition, false, ((PostprocessingEffectGroup.ItemHolder) vh).image);
                        }
                    }
                }
            }

            // Opens a full-width preview popup for an effect that has both an original and a
            // result URL. It is skipped while a popup is open and for the neuro portrait kind.
            // Returning true claims the long press; false lets it pass.
            @Override
            public boolean onItemLongClick(RecyclerView.ViewHolder vh, View v) {
                if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                    return false;
                }

                if (popupWindow != null) {
                    return false;
                }

                if (effectsAdapter == null || effectGroup == null || mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
                    return false;
                }

                final FragmentActivity activity = getActivity();

                if (!(activity instanceof PostprocessingActivity)) {
                    return false;
                }

                int position = vh.getAdapterPosition();

                GroupRecyclerViewAdapter.PositionInfo groupPosition = effectsAdapter.findPositionInfo(position);
                if (groupPosition == null) {
                    return false;
                }
                final TemplateModel effectModel = effectGroup.getTemplate(groupPosition.localPosition);
                if (effectModel == null || TextUtils.isEmpty(effectModel.originalUrl) || TextUtils.isEmpty(effectModel.resultUrl)) {
                    return false;
                }

                final View basePanelParent = ((PostprocessingActivity) activity).findViewById(R.id.base_content_parent);

                if (basePanelParent == null) {
                    return false;
                }

                int[] location = new int[2];
                // The hint gets the panel's top offset in the window so it can place itself
                // relative to the panel.
                basePanelParent.getLocationInWindow(location);
                EffectsListHint popupView = new EffectsListHint(v.getContext(), requestManager, v, effectModel, location[1]);

                // The popup matches the base panel's height and is anchored to its bottom, so it
                // covers that panel with a translucent black backdrop.
                PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, basePanelParent.getHeight(), true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
                popupWindow.setAnimationStyle(R.style.fade_animation);
                popupWindow.showAtLocation(basePanelParent, Gravity.BOTTOM, 0, 0);
                this.popupWindow = popupWindow;

                // Clearing the field on dismiss lets the next long press open a new popup.
                popupWindow.setOnDismissListener(() -> this.popupWindow = null);
                return true;
            }
        };

        // The neuro portrait kind gets its own group with no no-effect cell, and the long-click
        // listener returns false for it. Both groups get a read-only view of the keys of the
        // activity's results.
        if (mPostprocessingKind == Postprocessing.Kind.NEURO_PORTRAIT) {
            effectGroup = new NeuroPortraitEffectGroup(activity, getViewLifecycleOwner(), Collections.unmodifiableSet(activity.mPostprocessingResults.keySet()), longClickListener);
        } else {
            effectsGroups.add(new PostprocessingNoEffectGroup(activity, this, mResultInfo.mainProcessingResult.localUri, mResultInfo.mainProcessingResult.trackingInfo, new PostprocessingEffectGroup.OnItemLongClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                    if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                        return;
                    }
                    // Tapping the no-effect cell while it is not selected passes the current
                    // effect position to the activity's selectTab.
                    if (effectsAdapter != null && mResultInfo != null && effectsAdapter.selectedPosition != vh.getAdapterPosition()) {
                        final FragmentActivity activity = getActivity();
                        if (activity instanceof PostprocessingActivity) {
                            ((PostprocessingActivity) activity).selectTab(mResultInfo.getSelectedEffectPosition());
                        }
                    }
                }

                @Override
                public void onItemTouchEnd(RecyclerView.ViewHolder vh, View v) {

                }

                @Override
                public boolean onItemLongClick(RecyclerView.ViewHolder vh, View v) {
                    return false;
                }
            }, new PostprocessingNoEffectGroup.OnException() {
                @Override
                public void onException(Throwable e) {
                    // A thumbnail that fails to load leaves the cell as it is.
                }
            }));
            effectGroup = new PostprocessingEffectGroup(activity, this, Collections.unmodifiableSet(activity.mPostprocessingResults.keySet()), longClickListener);
            // Runs after the effect group updates. If the selected legacy id is gone, the
            // highlight is cleared. Otherwise the stored template is found in the new items and
            // mapped to an adapter position. If that differs from the stored one, the activity is
            // told: position 0 goes to selectTab, and any other position goes to selectEffect with
            // the new index. For example, a stored 5 that is now at 3 is reselected at 3. It ends
            // by resyncing the highlights.
            effectGroup.afterUpdate = new Runnable() {
                @Override
                public void run() {
                    ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

                    int index = effectGroup.indexOfLegacyId(position.effectLegacyId);

                    GroupRecyclerViewAdapter.PositionInfo groupPosition = index == -1 ? null : effectsAdapter.findPositionInfoForAdapter(effectGroup, index);

                    if (groupPosition == null) {
                        effectsAdapter.setSelectedPosition(-1);
                    } else {
                        final FragmentActivity activity = getActivity();

                        if (activity instanceof PostprocessingActivity) {
                            PostprocessingActivity postprocessingActivity = ((PostprocessingActivity) activity);

                            int selectedPosition = -1;

                            TemplateModel selectedItem = null;

                            if (position.effectPosition != 0 && position.templateModel != null) {
                                List<TemplateModel> effectList = effectGroup.items;

                                // Matches by equals on the stored template, not by legacy id, to
                                // find the exact item.
                                if (effectList != null) {
                                    int effectsPosition = 0;
                                    for (TemplateModel model : effectList) {
                                        if (position.templateModel.equals(model)) {
                                            selectedItem = model;
                                            selectedPosition = effectsPosition;
                                            break;
                                        }
                                        effectsPosition++;
                                    }
                                }
                            }

                            if (selectedPosition != -1 && selectedItem != null) {
                                int adapterPosition = effectsAdapter.toAdapterPosition(effectGroup, selectedPosition);
                                if (adapterPosition != -1 && adapterPosition != position.effectPosition) {
                                    if (adapterPosition == 0 && mPostprocessingKind != Postprocessing.Kind.NEURO_PORTRAIT) {
                                        postprocessingActivity.selectTab(mResultInfo != null ? mResultInfo.getSelectedEffectPosition() : ResultInfo.PostprocessingTabPosition.NO_GROUP_TAB_POSITION);
                                    } else {
                                        postprocessingActivity.selectEffect(new ResultInfo.PostprocessingPosition(position.tabPosition, position.tabLegacyId, adapterPosition, position.templateModel.legacyId, position.templateModel), false, null);
                                    }
                                }
                            }
                        }
                    }
                    updateSelection(false);
                }
            };
        }

        // The fragment is registered as the group's bind callback.
        effectGroup.bindedCallback = this;
        effectsGroups.add(effectGroup);

        // One adapter joins all groups in order, so the group's local indexes become positions in
        // the combined adapter.
        effectsAdapter = new GroupRecyclerViewAdapter(groupTag, effectsGroups);
        effectsAdapter.selectionDirty = true;
        // Runs before any data arrives, to set the selectable flag and the tab highlight from the
        // result info.
        updateResultInfo(mResultInfo);

        // initLoader reuses a loader that survived recreation, while tab taps call restartLoader
        // with the same id.
        LoaderManager.getInstance(this).initLoader(1635147001, null, this);

        {
            // One-shot listener: after the list's first layout it calls the tutorial check and
            // removes itself.
            final ViewTreeObserver viewTreeObserver = effectsList.getViewTreeObserver();
            if (viewTreeObserver != null) {
                final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                            return;
                        }
                        showTutorialIfNeeded(PostprocessingListFragment.this);
                        AppHelpers.removeOnGlobalLayoutListener(effectsList, viewTreeObserver, this);
                    }
                };
                viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }

        {
            // The second one-shot listener, on the tab strip. Together with the list's listener it
            // makes two calls, which the flag in showTutorialIfNeeded relies on for a fresh start.
            final ViewTreeObserver viewTreeObserver = tabList.getViewTreeObserver();
            if (viewTreeObserver != null) {
                final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (UtilsCommon.isDead(PostprocessingListFragment.this)) {
                            return;
                        }
                        showTutorialIfNeeded(PostprocessingListFragment.this);
                        AppHelpers.removeOnGlobalLayoutListener(tabList, viewTreeObserver, this);
                    }
                };
                viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }
}
