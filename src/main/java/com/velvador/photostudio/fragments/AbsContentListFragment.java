/*
 * Shows a grid of typed content (templates, categories, links, saved docs and ad cells) in a
 * RecyclerView and turns taps on it into screen launches and analytics events. onViewCreated reads
 * the fragment arguments, picks a layout manager, spacing decoration and cell size, builds the
 * adapter and then calls the abstract loadContent. Results come back through showItems, which
 * moves or drops ad scroll rows to fit the grid, hands the list to the adapter and closes the
 * screen when a non-query list is empty. Content views are gathered in a collector and flushed on
 * pause through sendViews.
 */
package com.velvador.photostudio.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.CategoryActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.Enabled;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.ads.AdCellFetcher;
import com.velvador.photostudio.ads.AdCellHolder$Layout;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FixStaggeredGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanGridSpacingItemDecoration;
import com.velvador.photostudio.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.velvador.photostudio.models.AdScrollModel;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.UltrafastActionBlocker;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.analytics.ContentViewsCollector;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArgumentsUtils;

public abstract class AbsContentListFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnBindedCallback, ContentViewsCollector.SendResolver
{
    public static final String logTag = UtilsCommon.getTag(AbsContentListFragment.class.getSimpleName());

    /**
     * Read from the "content_type" argument in onViewCreated. It picks the layout manager, the
     * decoration, the ad cell layout and the analytics source: 2200000 logs as Tab, 2300000 as
     * Category and 2500000 as History.
     */
    public int contentType;
    public int contentId;
    public String legacyId;

    /**
     * The click listener returns as soon as tryAcquire fails, so a tap it rejects launches
     * nothing.
     */
    public final UltrafastActionBlocker actionBlocker = new UltrafastActionBlocker();
    public EmptyRecyclerView recyclerView;
    /**
     * The collector is built with this fragment as its resolver. sendViews below turns the
     * collected views into an analytics event, and onPause calls send.
     */
    public final ContentViewsCollector<Integer, String> viewsCollector = new ContentViewsCollector<>(200, "effects_collector", this, true);

    /**
     * Stays null until onViewCreated builds it, which is why showItems and the click listener
     * check it first.
     */
    public TypedContentAdapter contentAdapter;
    /**
     * Its concrete type decides whether showItems rearranges ad rows. Only
     * FullSpanGridLayoutManager gets full-span marking.
     */
    public RecyclerView.LayoutManager layoutManager;

    @Override
    public void onPageDeselected()
    {
    }

    /**
     * Runs from onResume when contentType is 2300000, and from onViewCreated when the arguments
     * mark the page as selected.
     */
    @Override
    public void onPageSelected2()
    {
        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }

        getContext();
    }

    @Override
    public void onPageReselected()
    {
        if (UtilsCommon.isFragmentUnavailable(this)) {
            return;
        }
        // A repeated tap on the already selected tab scrolls the list back to the top.
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Called at the end of onViewCreated, after the adapter exists, so an implementation can pass
     * its results straight to showItems.
     */
    public abstract void loadContent();

    /**
     * Gets the list into the adapter, after rearranging ad rows for a grid and computing a preview
     * aspect for category lists. Any Throwable thrown here is caught and logged, so a failure
     * leaves the old list on screen.
     */
    public void showItems(List<TypedContent> items)
    {
        if (UtilsCommon.isFragmentUnavailable(this))
            return;
        if (contentAdapter == null)
            return;

        // A null list detaches the adapter and clears its items. It is not treated like an empty
        // list, so it never finishes the activity.
        if (items == null) {
            recyclerView.setAdapter(null);
            contentAdapter.setItems(null);
            return;
        }
        try {
            // A FixStaggeredGridLayoutManager keeps the list exactly as given. Only the full-span
            // grid needs ad rows aligned to row starts.
            if (layoutManager instanceof FullSpanGridLayoutManager) {
                FullSpanGridLayoutManager fullSpanLayoutManager = (FullSpanGridLayoutManager) layoutManager;
                List<Integer> adItemsIndexes = null;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof AdScrollModel) {
                        if (adItemsIndexes == null)
                            adItemsIndexes = new ArrayList<>();
                        adItemsIndexes.add(i);
                    }
                }

                // Cleared before the new positions are marked, so full-span positions from an
                // earlier list do not carry over to this one.
                fullSpanLayoutManager.fullSpanPositions.clear();
                if (!UtilsCommon.isEmpty(adItemsIndexes)) {
                    // The rearranging happens on a copy, so the caller's list is never reordered.
                    ArrayList<TypedContent> tempItems = new ArrayList<>(items);
                    int spanCount = fullSpanLayoutManager.getSpanCount();
                    int removedCount = 0;
                    // Indexes come from the original list. With more than two columns, ad scroll
                    // rows are dropped. Otherwise each one is moved back to the start of its grid
                    // row and marked full span. With 2 columns, an ad at index 5 moves to index 4,
                    // and markFullSpan(4) is called.
                    for (Integer i : adItemsIndexes) {
                        if (spanCount > 2) {
                            // Each earlier removal shifts the later indexes left by one. With 3
                            // columns and ads at 3 and 7, index 3 is removed first, then 7 - 1 =
                            // 6.
                            tempItems.remove(i - removedCount);
                            removedCount++;
                        } else {
                            // an ad scroll row has to start at the beginning of a grid row
                            int lowerIndex = i;
                            // With spanCount 1 every index is a row start, so nothing moves. With
                            // 2 columns, an ad at 5 is removed and reinserted at 4, and the item
                            // that was at 4 moves to 5. The list length does not change.
                            if (i % spanCount != 0) {
                                TypedContent removeContent = tempItems.remove(i.intValue());
                                lowerIndex = i - (i % spanCount);
                                tempItems.add(lowerIndex, removeContent);
                            }
                            fullSpanLayoutManager.markFullSpan(lowerIndex);
                        }
                    }
                    items = tempItems;
                }
            }

            float previewAspect;
            // category list content
            if (contentType == 2400000) {
                previewAspect = 0;
                for (TypedContent content : items) {
                    if (content instanceof CategoryModel) {
                        previewAspect = ((CategoryModel) content).getPreviewAspect();
                        break;
                    }
                }
            } else
                previewAspect = 0;

            TypedContentAdapter adapter = contentAdapter;
            // The old count is taken before items is replaced, so refreshFrom can compare it with
            // the new list.
            int itemCount = adapter.getItemCount();
            adapter.items = items;
            adapter.previewAspect = previewAspect;
            adapter.refreshFrom(itemCount);

            // The adapter is attached only when it is not already set. A null list detaches it,
            // and this reattaches it on the next non-null list.
            if (recyclerView.getAdapter() != contentAdapter)
                recyclerView.setAdapter(contentAdapter);

            final Bundle arguments = getArguments();
            boolean isQueryListType = false;
            // With no arguments isQueryListType stays false, so an empty list finishes the screen.
            // Any content_type other than 2300000 skips the finish.
            if (arguments != null) {
                int argContentType = arguments.getInt("content_type");
                // anything but category content
                if (argContentType != 2300000)
                    isQueryListType = true;
            }

            if (!isQueryListType && items.isEmpty()) {
                Log.w(logTag, "Load category with empty content. Go Home (back)");
                // The finish is posted to the view's queue, and the runnable checks the fragment
                // again because it may be detached by the time it runs.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isFragmentUnavailable(AbsContentListFragment.this))
                            return;
                        getActivity().finish();
                    }
                });
            }
        } catch (Throwable e) {
            Bundle arguments = getArguments();
            // The template group id is logged only for 2300000 content, and -1 otherwise.
            int groupId = -1;
            if (arguments != null && arguments.getInt("content_type") == 2300000)
                groupId = arguments.getInt("content_id", -1);
            Log.i(logTag, "TemplateGroupId=" + groupId, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.templ_list, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getContext();

        // When the view is torn down, the adapter is detached and emptied but kept, and the same
        // instance is still referenced until onViewCreated builds a new one.
        if (contentAdapter != null) {
            contentAdapter.checkAdFetcher();
            recyclerView.setAdapter(null);
            contentAdapter.setItems(null);
        }
    }

    @Override
    public void onPause()
    {
        FragmentActivity activity = getActivity();
        // Views are sent whenever the activity exists, except inside MainActivity, where they are
        // sent only once getMWebBannerStopped reports true.
        if (activity != null && (!(activity instanceof MainActivity) || ((MainActivity) activity).getMWebBannerStopped()))
            viewsCollector.send();
        super.onPause();
    }

    @Override
    public void sendViews(StringBuilder sb)
    {
        Context context = getContext();
        String typeId;
        // The literal is the receiver, so a null legacyId is safe here and gives "categories".
        if (!"recommended".equals(legacyId))
            typeId = "categories";
        else
            typeId = "recommended";
        AnalyticsEvent.logEffectViews(context, typeId, Integer.toString(contentId), sb);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume()
    {
        super.onResume();
        // Only 2300000 lists re-run the page-selected hook on each resume. Other types rely on the
        // pager callbacks or on the selected flag read in onViewCreated.
        if (contentType == 2300000)
            onPageSelected2();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ToolbarActivity or the cast throws, and requireArguments throws when
        // no arguments were set.
        final ToolbarActivity activity = (ToolbarActivity) requireActivity();
        final Resources resources = activity.getResources();

        Bundle arguments = requireArguments();
        contentType = arguments.getInt("content_type");
        contentId = arguments.getInt("content_id");
        legacyId = arguments.getString("legacy_id");
        final boolean isMixed = arguments.getBoolean("is_mixed");

        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations stops cells from cross-fading when the adapter refreshes
        // items in place.
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        final boolean isOriginalStyle = Settings.withOriginalTemplateStyle(activity);

        final boolean isFixGridLayoutManagerMode;
        // In the original style every type except 2400000 uses the staggered manager. Otherwise
        // only mixed lists and 2300000 do.
        if (isOriginalStyle)
            isFixGridLayoutManagerMode = (contentType != 2400000);
        else
            isFixGridLayoutManagerMode = isMixed || contentType == 2300000;
        final AdCellHolder$Layout cellLayout;
        // 2400000 always gets portrait ad cells. Mixed or original-style lists get combo cells,
        // and all other lists get square ones.
        if (contentType == 2400000)
            cellLayout = AdCellHolder$Layout.PORTRAIT;
        else if (isMixed || isOriginalStyle)
            cellLayout = AdCellHolder$Layout.COMBO;
        else
            cellLayout = AdCellHolder$Layout.SQUARE;

        int spanCount = getResources().getInteger(R.integer.grid_col_num);
        if (isFixGridLayoutManagerMode)
            layoutManager = new FixStaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
        else
            layoutManager = new FullSpanGridLayoutManager(activity, spanCount);

        recyclerView.setLayoutManager(layoutManager);
        // The pool comes from the activity, so view holders can be reused across the content list
        // fragments that share the same activity.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        RecyclerView.ItemDecoration itemDecoration;
        final int shift;
        final int cellSpacing;
        final int cellPadding;
        if (contentType == 2400000) {
            cellSpacing = resources.getDimensionPixelSize(R.dimen.group_grid_divider);
            cellPadding = resources.getDimensionPixelSize(R.dimen.group_grid_edge);
            // When the edge padding is larger than the divider, the difference becomes horizontal
            // list padding further down. With clipToPadding off, content still scrolls under it.
            shift = cellPadding - cellSpacing;
            itemDecoration = new FullSpanGridSpacingItemDecoration(spanCount, cellSpacing, true, cellPadding, false);
        }
        else {
            shift = 0;
            if (isFixGridLayoutManagerMode) {
                cellSpacing = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
                cellPadding = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);
                int viewWidth = getResources().getDisplayMetrics().widthPixels;
                int pads = resources.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
                int count = resources.getInteger(R.integer.mix_col_num);
                // widen the list so that its width divides evenly into the mix columns
                int extraRight = (((viewWidth + (pads<<1))+(count-1))/count)*count - viewWidth;

                ViewGroup parent = (ViewGroup) recyclerView.getParent();
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                // The negative margins go on the parent when it takes margins. Otherwise they go
                // on the RecyclerView, whose layout params are cast to MarginLayoutParams.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(-pads, 0, -extraRight, 0);
                    parent.setLayoutParams(lp);
                } else {
                    lp = recyclerView.getLayoutParams();
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(-pads, 0, -extraRight, 0);
                    recyclerView.setLayoutParams(lp);
                }

                itemDecoration = new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                        // Every cell gets pads on all four sides, so neighbouring cells sit 2*pads
                        // apart. The negative left margin cancels the outer pad on the left edge.
                        outRect.set(pads, pads, pads, pads);
                    }
                };
            } else {
                cellSpacing = resources.getDimensionPixelSize(R.dimen.effect_grid_divider);
                cellPadding = resources.getDimensionPixelSize(R.dimen.effect_grid_edge);
                itemDecoration = new FullSpanProportionalGridSpacingItemDecoration(spanCount, cellSpacing, false, cellPadding, false, 1.0f);
            }
        }
        recyclerView.addItemDecoration(itemDecoration);
        if (shift > 0) {
            recyclerView.setPadding(shift, 0, shift, 0);
            recyclerView.setClipToPadding(false);
        }

        activity.getApplicationContext();
        // The adapter gets the shared AdCellFetcher instance rather than a new fetcher.
        final AdCellFetcher adFetcher = AdCellFetcher.instance;

        final int cellWidth;
        final float previewAspect;
        {
            Point sp = UtilsCommon.getScreenSize(activity);
            // Example with a 1080 px screen, padding 16, spacing 8 and 2 columns: 1080 - 32 + 8 =
            // 1056, then 1056 / 2 - 8 = 520 px per cell.
            float contentWidth = sp.x - (cellPadding << 1) + cellSpacing;
            cellWidth = (int) (contentWidth / spanCount - cellSpacing);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The aspect is one column's share of the width, rounded up, divided by the screen
            // height minus 82 dp.
            int itemsWidth = (int) Math.ceil((cellSpacing * 2 + metrics.widthPixels) / (float) spanCount);
            int screenHeight = metrics.heightPixels - UtilsCommon.dpToPx(82);
            previewAspect = (float) itemsWidth / screenHeight;
        }

        // Type and id are merged with a bitwise OR into one int key for the adapter.
        contentAdapter = new TypedContentAdapter(activity, cellWidth, adFetcher, contentType|contentId, previewAspect, cellLayout, isMixed, null, itemClickListener);
        // The adapter reports bound cells back to this fragment through the OnBindedCallback
        // interface.
        contentAdapter.bindedCallback = this;

        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            }
        });

        Bundle arguments2 = new Bundle();
        arguments2.putInt("content_type", contentType);
        arguments2.putInt("content_id", contentId);
        arguments2.putString("legacy_id", legacyId);

        loadContent();

        // The flag is read from the original arguments, so a page that starts out selected runs
        // the hook once its list is set up.
        if (ArgumentsUtils.isPageSelected(arguments))
            onPageSelected2();
    }

    /**
     * Guards run in order. Note that tryAcquire is consumed before the adapter, enabled and
     * position checks, so a click rejected by those checks still uses it up.
     */
    public OnItemClickListener itemClickListener = new OnItemClickListener() {
        @SuppressLint("SwitchIntDef")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View v)
        {
            if (UtilsCommon.isFragmentUnavailable(AbsContentListFragment.this))
                return;
            if (!isResumed() || isStateSaved())
                return;
            if (!actionBlocker.tryAcquire())
                return;
            if (contentAdapter == null)
                return;
            if (holder instanceof Enabled && !((Enabled) holder).isEnabled())
                return;

            // NO_POSITION means the holder no longer maps to an adapter item, for example during a
            // pending update, so the tap is ignored.
            int targetIndex = holder.getAdapterPosition();
            if (targetIndex == RecyclerView.NO_POSITION)
                return;

            FragmentActivity activity = getActivity();
            // Plain ad cells and ad scroll rows start the pro purchase flow with the "native_cell"
            // source instead of opening content.
            if (holder instanceof TypedContentAdapter.AdItemHolder
                    || holder instanceof TypedContentAdapter.AdScrollItemHolder)
            {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onBuyProClicked("native_cell");
                    markLaunched();
                }
                return;
            }

            final TypedContent item = contentAdapter.getItem(targetIndex);
            if (item == null)
                return;

            if (item instanceof TemplateModel) {
                final Context context = activity;
                final TemplateModel template = (TemplateModel) item;
                int contentType2 = AbsContentListFragment.this.contentType;

                AnalyticsEvent.TemplateSelectedFrom from = null;
                // Types with no case here, such as 2400000, log no template-selected event.
                switch (contentType2)
                {
                    case 2200000:
                        from = AnalyticsEvent.TemplateSelectedFrom.Tab;
                        break;
                    case 2300000:
                        from = AnalyticsEvent.TemplateSelectedFrom.Category;
                        break;
                    case 2500000:
                        from = AnalyticsEvent.TemplateSelectedFrom.History;
                        break;
                }
                if (from != null)
                    AnalyticsEvent.logTemplateSelected(context, template.legacyId, from, legacyId, template.isVariants());

                // The selection event is logged before this check, so a tap with no connection is
                // still counted but opens nothing.
                if (!UtilsCommon.isNetworkAvailable(context)) {
                    Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
                    return;
                }

                onSelectedContent();

                // The content id is passed, boxed as an Integer, only for 2300000 lists. Other
                // types pass null.
                Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(context, template, contentType == 2300000 ? contentId : null, Settings.isCameraPhotoChooser(context, template));
                ToolbarActivity.withThemeExtra(getActivity(), intent);
                // The holder is handled as an FxDocItemHolder. Its contentId is stored as
                // pressedId, and its collageImage becomes the shared element of the transition.
                TypedContentAdapter.FxDocItemHolder vh = (TypedContentAdapter.FxDocItemHolder) holder;
                vh.pressedId = vh.contentId;

                Bundle options = Utils.makeSceneTransitionOptions(requireActivity(), vh.collageImage);
                ContextCompat.startActivity(context, intent, options);
                markLaunched();
            } else if (item instanceof CategoryModel) {
                CategoryModel category = (CategoryModel) item;

                // The category_selected event is sent only when legacyId is non-empty, but the
                // category screen opens either way.
                if (!TextUtils.isEmpty(category.legacyId)) {
                    AnalyticsEvent.CategorySelectedFrom label = AnalyticsEvent.CategorySelectedFrom.CATEGORIES;
                    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
                    EventParams.Builder params = EventParams.builder();
                    params.add("groupName", AnalyticsEvent.toAnalyticsValue(category.legacyId));
                    params.add("from", label.value);
                    manager.sendEvent("category_selected", params.getParams(), false);
                }

                markLaunched();
                Intent intent = CategoryActivity.createIntent(activity, category);
                startActivity(intent);
            } else if (item instanceof LinkModel && activity instanceof BaseActivity) {
                ((LinkModel) item).onClick((BaseActivity) activity, AbsContentListFragment.this);
            } else if (item instanceof DocModel && holder instanceof TypedContentAdapter.FxDocItemHolder) {
                CompositionAPI.Doc doc = ((DocModel) item).doc;
                // Docs that are marked deleted, sit in disabled holders or have invalid template
                // models are ignored.
                if (doc.markDeleted)
                    return;
                TypedContentAdapter.FxDocItemHolder holder2 = (TypedContentAdapter.FxDocItemHolder) holder;
                if (!holder2.enabled || doc.isInvalidTemplateModels())
                    return;

                // The adapter position is mapped to a content index. That index goes into both the
                // CompositionModel and the analytics event.
                int realIndex = contentAdapter.getContentIndex(targetIndex);
                CompositionModel temp = new CompositionModel(activity, doc, "mix", null, realIndex);
                temp.outdated = true;
                {
                    String pageId;
                    // The history page id is sent only for 2500000 lists. Other types send null.
                    if (contentType == 2500000)
                        pageId = "history";
                    else
                        pageId = null;
                    AnalyticsEvent.compositionSelected(activity, temp.getAnalyticId(), realIndex, pageId, null);
                }

                boolean isCameraPhotoChooser = Settings.isCameraPhotoChooser(activity, temp);
                Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(activity, temp, null, isCameraPhotoChooser);
                ToolbarActivity.withThemeExtra(getActivity(), intent);
                holder2.pressedId = holder2.contentId;

                Bundle options = Utils.makeSceneTransitionOptions(activity, holder2.collageImage);
                ContextCompat.startActivity(activity, intent, options);
                markLaunched();

                // Here the hook runs after the launch, while in the template branch it runs before
                // building the intent.
                onSelectedContent();
            }
        }

    };

    /**
     * Empty by default, so subclasses override it to react when a template or doc has been opened.
     */
    public void onSelectedContent()
    {
    }

}
