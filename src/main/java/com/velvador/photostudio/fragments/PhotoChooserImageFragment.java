/*
 * Shows one page of a photo chooser as a grid built from several child adapters joined in one
 * GroupRecyclerViewAdapter: optional camera, external-gallery and permission items first, then
 * content chosen by Type (recent items, a divider and gallery or face images; face images alone;
 * or one album). onViewCreated builds the adapters and the grid, and loadContent, run once the
 * page is selected or is the pager's current page, observes LiveData from the parent pager's view
 * model and feeds each adapter, attaching the group adapter when data first arrives. Full-span row
 * positions depend on the item counts of earlier adapters, so data callbacks recompute them on
 * each change. Face-based pages enqueue a background face search when the user scrolls to the end
 * and track it through WorkManager observers. Recent selections are kept in saved state and can be
 * removed on a background thread.
 */
package com.velvador.photostudio.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.MultiChoiceController;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.FaceFinderProgressAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserCameraItemAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserExtGalleryItemAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserListAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserPermissionItemAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserRecentAdapter;
import com.velvador.photostudio.adapters.groups.RecentBaseAdapter;
import com.velvador.photostudio.adapters.groups.RecentGalleryDividerAdapter;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.controls.PhotoChooser;
import com.velvador.photostudio.controls.recycler.EmptyRecyclerView;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.velvador.photostudio.livedata.FacesLiveData;
import com.velvador.photostudio.livedata.RecentLiveData;
import com.velvador.photostudio.models.RecentData;
import com.velvador.photostudio.services.FaceFinderService;
import com.velvador.photostudio.utils.PermissionHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.viewmodel.PhotoChooserViewModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import unnamed.ExtGalleryItemClickListener;
import unnamed.FaceFinderScrollTask;
import unnamed.FaceFinderWorkObserver;
import unnamed.PermissionItemClickListener;
import unnamed.PhotoChooserItemClickListener;
import unnamed.RecentImagesRemover;

/**
 * Sets up a {@link RecyclerView} and assigns an adapter to it.
 */
public class PhotoChooserImageFragment extends ToolbarFragment implements PhotoChooser, MainTabsFragment.OnPageSelectedListener {

    /**
     * Log tag built from the class's simple name.
     */
    public static final String TAG = UtilsCommon.logTag(PhotoChooserImageFragment.class.getSimpleName());

    public EmptyRecyclerView recyclerView;
    public FullSpanGridLayoutManager layoutManager;
    /**
     * Global positions in the RecyclerView run through the child adapters in the order they were
     * added in onViewCreated; findPositionInfo maps a global position back to a child adapter and
     * its local position.
     */
    public GroupRecyclerViewAdapter groupAdapter;
    /**
     * The Type-specific content adapter: a PhotoChooserRecentAdapter for Recent pages and a
     * PhotoChooserImageAdapter for Face and Album pages.
     */
    public GroupAdapter mainAdapter;
    /**
     * Only set when storage permission was missing when the view was created.
     */
    public PhotoChooserPermissionItemAdapter permissionItemAdapter;

    /**
     * Record which header items were added; each one takes a leading position in the full-span
     * arithmetic.
     */
    public boolean hasCamera;
    public boolean hasExtGallery;

    /**
     * Set when loadContent starts observing, so onPageSelected2 does not register the observers a
     * second time.
     */
    public boolean isLoading;
    /**
     * True while the page is selected, so onViewCreated can start loading once the adapters exist.
     */
    public boolean needsLoad;

    public View emptyView;

    public Type type;
    /**
     * Only assigned for Album pages, from the "album_name" argument.
     */
    public String albumName;
    /**
     * The divider and image adapters exist only on Recent pages, after the recent items.
     */
    public RecentGalleryDividerAdapter dividerAdapter;
    public PhotoChooserImageAdapter imageAdapter;
    /**
     * When true, Recent pages show face images instead of the gallery and get a face-search
     * progress item.
     */
    public boolean hasFaces;

    /**
     * Set on Face pages and on Recent pages with faces; startFaceFinderIfNeeded and
     * workInfoObserver do nothing while it is null.
     */
    public FaceFinderProgressAdapter faceProgressAdapter;
    public boolean isFaceFinderRunning;
    /**
     * Id of the face-search work this fragment enqueued; while it is non-null,
     * startFaceFinderIfNeeded enqueues nothing.
     */
    public UUID faceFinderWorkId;
    /**
     * Once true, startFaceFinderIfNeeded returns at once.
     */
    public boolean faceFinderDone;
    /**
     * Column count computed once in onViewCreated; it is also used to round face-search requests
     * up to whole rows.
     */
    public int gridSpanCount;

    /**
     * Stores the Type as a parcelable argument; onViewCreated throws IllegalArgumentException if
     * it is missing.
     */
    public static PhotoChooserImageFragment newInstance(Type type) {
        PhotoChooserImageFragment fragment = new PhotoChooserImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(Type.EXTRA, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only while at least one recent item is selected. Album and Face pages always return
     * false, because getSelectedCount returns 0 for their adapters.
     */
    @Override
    public boolean isAvailable() {
        return getSelectedCount() > 0;
    }

    /**
     * Smooth-scrolls to the first visible item. This is skipped when the layout manager reports
     * NO_POSITION, for example when no items are laid out.
     */
    @Override
    public void release() {
        if (recyclerView != null) {
            LinearLayoutManager tempLayoutManager = layoutManager;
            if (tempLayoutManager != null && tempLayoutManager.findFirstVisibleItemPosition() != RecyclerView.NO_POSITION) {
                recyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition());
            }
        }
    }

    /**
     * If the view does not exist yet, groupAdapter is null and loadContent returns, so the
     * needsLoad flag set here lets onViewCreated load later.
     */
    @Override
    public void onPageSelected2() {
        if (UtilsCommon.isDead(this)) {
            return;
        }

        needsLoad = true;
        if (!isLoading) {
            loadContent();
        }
    }

    @Override
    public void onPageDeselected() {
        // Clearing the flag does not remove observers that are already registered; it only affects
        // a later onViewCreated.
        needsLoad = false;
    }

    @Override
    public void setFocusMode(String tabTag) {
        // isAvailable being true implies mainAdapter is a RecentBaseAdapter, which makes the cast
        // below valid.
        if (isAvailable()) {
            RecentBaseAdapter adapter = (RecentBaseAdapter) mainAdapter;
            if (adapter != null) {
                List<Integer> positions = adapter.multiChoiceController.selectedPositions;
                if (positions.size() > 0) {
                    removeItemsInBackground(this, adapter, positions, tabTag);
                }
            }
        }
    }

    /**
     * Collects the source URIs of the selected positions and hands them to a RecentImagesRemover
     * on a new thread. The positions list is sorted in place, which changes the caller's list.
     * Null, negative or out-of-range positions and null items are skipped, so the URI list can be
     * shorter than the selection or empty. For example, positions [5, 1, 3] sort to [1, 3, 5], and
     * the URIs are collected for 5, 3 and then 1.
     */
    public static void removeItemsInBackground(final ToolbarFragment fragment, final RecentBaseAdapter adapter, final List<Integer> positions, final String tabTag) {
        int itemCount = positions.size();
        Collections.sort(positions);
        ArrayList<String> tempItems = new ArrayList<>(itemCount);
        // Starting the iterator at the end makes previous() walk the sorted positions from highest
        // to lowest.
        for (ListIterator<Integer> iter = positions.listIterator(itemCount); iter.hasPrevious(); ) {
            Integer pos = iter.previous();
            if (pos == null) {
                continue;
            }
            if (pos < 0) {
                continue;
            }
            if (pos >= adapter.getItemCount()) {
                continue;
            }

            RecentData item = adapter.getItem(pos);
            if (item == null) {
                continue;
            }

            tempItems.add(item.sourceUri);
        }

        RecentImagesRemover task = new RecentImagesRemover(fragment, tabTag, tempItems);
        new Thread(task, "VM-PhotoChIF.rm").start();
    }

    @Override
    public void reset() {
        // Guarded like setFocusMode: the controller is only cleared when something is selected, so
        // the cast cannot fail.
        if (isAvailable()) {
            RecentBaseAdapter adapter = (RecentBaseAdapter) mainAdapter;
            adapter.multiChoiceController.clearSelection(recyclerView);
        }
    }

    @Override
    public void onPageReselected() {
    }

    public int getSelectedCount() {
        // Is false while mainAdapter is still null or is an image adapter, so those cases return
        // 0.
        if (mainAdapter instanceof RecentBaseAdapter) {
            return ((RecentBaseAdapter) mainAdapter).multiChoiceController.selectedPositions.size();
        }

        return 0;
    }

    public final PhotoChooserPagerFragment getPagerFragment() {
        // Returns null when the parent is missing or of another type; every caller checks for
        // null.
        return getParentFragment() instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) getParentFragment() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_image_grid, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-announces an existing selection, such as one restored from saved state, so the pager
        // marks this page as active and shows the count.
        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            PhotoChooserPagerFragment pagerFragment = getPagerFragment();
            if (pagerFragment != null) {
                pagerFragment.onChildFragmentSelected(this);
                pagerFragment.updateSelectionCount(selectedCount);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty selection is saved. It is copied into an ArrayList because
        // putIntegerArrayList takes that type.
        if (mainAdapter instanceof RecentBaseAdapter) {
            MultiChoiceController controller = ((RecentBaseAdapter) mainAdapter).multiChoiceController;
            int size = controller.selectedPositions.size();
            if (size > 0) {
                ArrayList<Integer> selected = new ArrayList<>(size);
                selected.addAll(controller.selectedPositions);
                outState.putIntegerArrayList(RecentBaseAdapter.EXTRA_SELECTED_POSITIONS, selected);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be a ToolbarActivity; its recycled view pool is shared with this grid.
        ToolbarActivity activity = (ToolbarActivity) getBaseActivity();
        Context context = requireContext();

        final PhotoChooserPagerFragment pagerFragment = getPagerFragment();

        Bundle args = requireArguments();
        type = args.getParcelable(Type.EXTRA);
        if (type == null) {
            throw new IllegalArgumentException("Invalid type!");
        }

        recyclerView = view.findViewById(R.id.recycler_view);

        // The top padding is the width of one grid cell as computed by computeItemSpacing.
        int topPadding = computeItemSpacing(emptyView = view.findViewById(R.id.empty_view));
        emptyView.setPadding(0, topPadding, 0, 0);

        TextView emptyViewText = emptyView.findViewById(R.id.empty_view_text);
        // Types other than Recent and Face get the album message.
        int stringResId = type == Type.Recent ? R.string.photo_chooser_recent_empty : type == Type.Face ? R.string.photo_chooser_faces_empty : R.string.photo_chooser_album_empty;
        emptyViewText.setText(stringResId);

        // Columns come from the window's visible width, not from the RecyclerView's own measured
        // width.
        gridSpanCount = spanCountForView(recyclerView);
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);

        layoutManager = new FullSpanGridLayoutManager(context, gridSpanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());
        recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(gridSpanCount, spacing, false, spacing, false, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // One listener serves every content adapter; it resolves the clicked global position to a
        // child adapter before acting.
        final OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder item, View view) {
                if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || groupAdapter == null || type == null) {
                    return;
                }

                if (pagerFragment == null || Utils.isFragmentUnavailable(pagerFragment)) {
                    return;
                }

                // NO_POSITION means the item was removed or its position is pending a layout pass,
                // so the click is ignored.
                final int itemClickedPos = item.getBindingAdapterPosition();
                if (itemClickedPos == RecyclerView.NO_POSITION) {
                    return;
                }

                // For example, with camera and external-gallery items present, global position 2
                // maps to local position 0 of the next adapter.
                final GroupRecyclerViewAdapter.PositionInfo posInfo = groupAdapter.findPositionInfo(itemClickedPos);
                if (posInfo == null) {
                    return;
                }

                final int posInsideAdapterChildItem = posInfo.localPosition;
                if (posInsideAdapterChildItem == RecyclerView.NO_POSITION) {
                    return;
                }

                GroupAdapter adapter2 = posInfo.adapter;
                // Non-selectable items show an error toast and stop here; selectable ones let the
                // pager prepare with beforeChoose first.
                if (adapter2.isSelectable(posInsideAdapterChildItem)) {
                    pagerFragment.beforeChoose();
                } else {
                    Utils.showToast(context, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                    return;
                }

                if (adapter2 instanceof PhotoChooserImageAdapter) {
                    // Image adapters hold MediaStore row ids, and the photo URI is formed by
                    // appending the id to the images content URI.
                    Long id = ((PhotoChooserImageAdapter) adapter2).getItem(posInsideAdapterChildItem);
                    if (id == null) {
                        return;
                    }
                    Uri uri = ContentUris.withAppendedId(UtilsCommon.getImagesContentUri(), id);
                    PhotoChooserViewHolder holder = (PhotoChooserViewHolder) item;
                    // The single URI is passed together with the thumbnail view and the local
                    // position.
                    pagerFragment.onGalleryPhotosSelected(Collections.singletonList(uri), holder.icon, posInsideAdapterChildItem);
                } else if (adapter2 instanceof PhotoChooserListAdapter) {
                    ((PhotoChooserListAdapter) adapter2).setSelectedPosition(posInsideAdapterChildItem);
                } else if (adapter2 instanceof PhotoChooserRecentAdapter) {
                    // Recent entries carry their stored source, cache and upload details, which
                    // are handed to the pager unchanged.
                    PhotoChooserRecentAdapter adapter = (PhotoChooserRecentAdapter) adapter2;
                    RecentData data = adapter.getItem(posInsideAdapterChildItem);
                    if (data == null) {
                        return;
                    }
                    PhotoChooserViewHolder holder = (PhotoChooserViewHolder) item;
                    pagerFragment.onRecentPhotoSelected(data.sourceUri, data.originalSize, data.cacheFile,
                            data.remoteUri, data.uploadSize, null, holder.icon, posInsideAdapterChildItem, null);
                }
            }
        };

        hasFaces = pagerFragment != null && pagerFragment.isFaceDetectionTemplate();

        // Checked once here for the initial layout; the data callbacks check the permission again
        // on each update.
        boolean permsMissing = !PermissionHelper.hasStoragePermission(context);
        ArrayList<GroupAdapter> adapters = new ArrayList<>(6);

        // These colors are passed only to the camera and external-gallery items.
        Integer buttonBackground = ToolbarActivity.getButtonColor(getActivity());
        Integer buttonBackgroundPressed = ToolbarActivity.getButtonContentColor(getActivity());

        // Camera item, when the pager allows it and the device has a camera.
        boolean hasFeaturePhotoChooser = pagerFragment == null || pagerFragment.getShowCameraButton();
        // The camera item needs both the pager's consent (or no pager at all) and a device with
        // any camera.
        hasFeaturePhotoChooser = hasFeaturePhotoChooser && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);

        hasCamera = hasFeaturePhotoChooser;
        if (hasFeaturePhotoChooser) {
            adapters.add(new PhotoChooserCameraItemAdapter(context, buttonBackground, buttonBackgroundPressed, new PhotoChooserItemClickListener(this, pagerFragment)));
        }

        // External gallery item, when some app can pick images.
        Intent intent = new Intent();
        // Asks for any image type that can be opened through GET_CONTENT, including non-local
        // content.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        String galleryPackage = null;
        if (!TextUtils.isEmpty(galleryPackage)) {
            intent.setPackage(galleryPackage);
        }
        // The external-gallery item is added only if at least one activity in the default category
        // can handle the intent.
        hasExtGallery = !UtilsCommon.isEmpty(getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
        if (hasExtGallery) {
            adapters.add(new PhotoChooserExtGalleryItemAdapter(context, buttonBackground, buttonBackgroundPressed, new ExtGalleryItemClickListener(this, pagerFragment)));
        }

        // Permission item, when permissions are missing.
        if (permsMissing) {
            // The permission item follows the header items, so its global position equals the
            // header count. With only a camera item, position 1 is marked full-span.
            adapters.add(permissionItemAdapter = new PhotoChooserPermissionItemAdapter(context, new PermissionItemClickListener(pagerFragment)));
            layoutManager.markFullSpan(((hasCamera ? 1 : 0) + (hasExtGallery ? 1 : 0)));
        }

        // Types without a case here add no content adapter and leave mainAdapter null.
        switch (type) {
            case Recent:
                // The recent adapter receives savedInstanceState, which holds the positions
                // onSaveInstanceState stored under EXTRA_SELECTED_POSITIONS.
                mainAdapter = new PhotoChooserRecentAdapter(context, this, savedInstanceState, itemClickListener, new MultiChoiceController.OnMultiChoiceListener() {
                    @Override
                    public void onMultiChoiceStarted() {
                        if (UtilsCommon.isDead(PhotoChooserImageFragment.this)) {
                            return;
                        }

                        if (pagerFragment != null) {
                            pagerFragment.onChildFragmentSelected(PhotoChooserImageFragment.this);
                        }
                    }

                    @Override
                    public void onSelectionCountChanged(int selectedCount) {
                        if (UtilsCommon.isDead(PhotoChooserImageFragment.this)) {
                            return;
                        }

                        // The action mode title shows the count only while the pager has an action
                        // mode open.
                        if (pagerFragment != null && pagerFragment.actionMode != null) {
                            pagerFragment.actionMode.setTitle(Integer.toString(selectedCount));
                        }
                    }

                    @Override
                    public void onMultiChoiceFinished() {
                        if (UtilsCommon.isDead(PhotoChooserImageFragment.this)) {
                            return;
                        }

                        if (pagerFragment != null) {
                            pagerFragment.updateFab();
                        }
                    }

                    @Override
                    public void onNotSelectable() {
                    }
                });
                adapters.add(mainAdapter);

                // The divider's type follows hasFaces, matching the data the image adapter will
                // show.
                RecentGalleryDividerAdapter.Type dividerType = hasFaces ? RecentGalleryDividerAdapter.Type.FACE : RecentGalleryDividerAdapter.Type.GALLERY;
                dividerAdapter = new RecentGalleryDividerAdapter(context, dividerType, false);
                adapters.add(dividerAdapter);

                imageAdapter = new PhotoChooserImageAdapter(context, this, gridSpanCount, itemClickListener);
                adapters.add(imageAdapter);
                // Both adapters share one callback, because a size change in either one shifts the
                // positions of every later row.
                imageAdapter.afterUpdate = ((PhotoChooserRecentAdapter) mainAdapter).onDataChanged = new Runnable() {
                    @Override
                    public void run() {
                        // Recompute the full-span rows: header items, divider and face finder progress.
                        layoutManager.fullSpanPositions.clear();
                        // Post-increment below marks the permission row at the current header
                        // count and then counts it as a leading row.
                        int headerCount = (hasCamera ? 1 : 0) + (hasExtGallery ? 1 : 0);
                        if (permissionItemAdapter != null) {
                            boolean permDenied = !PermissionHelper.hasStoragePermission(context);
                            permissionItemAdapter.setVisible(permDenied);
                            if (permDenied) {
                                layoutManager.markFullSpan(headerCount++);
                            }
                        }

                        // Example: with camera and external-gallery items, no permission row and 4
                        // recent items, rows 2 to 5 are recent and the divider is at 6. With faces
                        // and 10 images, the progress row is at 6 + 1 + 10 = 17.
                        int dividerPosition = mainAdapter.getItemCount() + headerCount;
                        layoutManager.markFullSpan(dividerPosition);
                        if (hasFaces) {
                            layoutManager.markFullSpan(dividerPosition + /*divider*/1 + imageAdapter.getItemCount());
                        }

                        updateEmptyView();
                    }
                };

                // Every scroll callback asks to start a face search; startFaceFinderIfNeeded
                // filters out all but the scroll that reaches the end.
                if (hasFaces) { // add face recognition progress UI
                    adapters.add(faceProgressAdapter = new FaceFinderProgressAdapter(context, false));
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            startFaceFinderIfNeeded();
                        }
                    });
                }
                break;
            case Face:
                mainAdapter = new PhotoChooserImageAdapter(context, this, gridSpanCount, itemClickListener);
                ((PhotoChooserImageAdapter) mainAdapter).afterUpdate = this::updateEmptyView;
                adapters.add(mainAdapter);
                adapters.add(faceProgressAdapter = new FaceFinderProgressAdapter(context, false));
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        startFaceFinderIfNeeded();
                    }
                });
                break;
            case Album:
                albumName = args.getString("album_name");
                mainAdapter = new PhotoChooserImageAdapter(context, this, gridSpanCount, itemClickListener);
                ((PhotoChooserImageAdapter) mainAdapter).afterUpdate = this::updateEmptyView;
                adapters.add(mainAdapter);
                break;
        }

        // Labelled with the log tag and the type name.
        groupAdapter = new GroupRecyclerViewAdapter(TAG + "(" + type.name() + ")", adapters);
        // A new view starts unloaded, so content is observed again for it.
        isLoading = false;

        // Load now if the page was already selected or is the pager's current page.
        needsLoad = needsLoad || pagerFragment != null && pagerFragment.getCurrentChooser() == this;
        if (needsLoad) {
            loadContent();
        }

        if (permsMissing) {
            // Show the permission item right away; otherwise the adapter is assigned once data arrives.
            recyclerView.setAdapter(groupAdapter);
        }
    }

    /**
     * Registers observers on the pager's view model LiveData against the view lifecycle, so they
     * end with the view. Each data callback feeds its adapter and attaches groupAdapter on the
     * first delivery. isLoading is set before the pager lookup, so a missing pager still counts as
     * loaded and onPageSelected2 does not call again.
     */
    public final void loadContent() {
        if (UtilsCommon.isDead(this) || groupAdapter == null) {
            return;
        }

        isLoading = true;

        PhotoChooserPagerFragment pagerFragment = getPagerFragment();
        if (pagerFragment == null) {
            IllegalStateException e = new IllegalStateException("PhotoChooserPagerFragment not found");
            AnalyticsUtils.reportException(e, getContext());
            Log.e(TAG, "", e);
            return;
        }

        PhotoChooserViewModel model = pagerFragment.getPhotoChooserViewModel();
        switch (type) {
            case Recent:
                // The LiveData is kept in the view model and created only on first use, so later
                // views reuse it.
                if (model.recentPhotos == null) {
                    model.recentPhotos = new RecentLiveData(model.repository, null, null);
                }
                model.recentPhotos.observe(getViewLifecycleOwner(), new Observer<List<RecentData>>() {
                    @Override
                    public void onChanged(List<RecentData> recentData) {
                        PhotoChooserRecentAdapter adapter = (PhotoChooserRecentAdapter) mainAdapter;
                        adapter.diffSetter.setData(recentData);

                        // The group adapter is attached when the first data arrives; later
                        // deliveries find it already set.
                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != groupAdapter) {
                            recyclerView.setAdapter(groupAdapter);
                        }
                    }
                });

                LiveData<long[]> imageIds;
                if (hasFaces) {
                    if (model.faces == null) {
                        model.faces = new FacesLiveData(model.repository);
                    }
                    // Face pages reuse this same cached faces LiveData.
                    imageIds = model.faces;
                } else {
                    // albumName is only assigned for Album pages, so Recent pages pass null here.
                    imageIds = model.albumFor(albumName);
                }
                imageIds.observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(long[] ids) {
                        imageAdapter.diffSetter.setData(ids);
                        // The divider is hidden when there are no image ids, whether the array is
                        // null or empty.
                        dividerAdapter.setVisible(!UtilsCommon.isEmptyArray(ids));
                    }
                });

                if (hasFaces) {
                    // workInfoObserver follows all face-search work, not just the work this
                    // fragment enqueued.
                    FaceFinderService.getWorkInfo(requireContext()).observe(getViewLifecycleOwner(), workInfoObserver);
                }
                break;
            case Face:
                if (model.faces == null) {
                    model.faces = new FacesLiveData(model.repository);
                }

                model.faces.observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(long[] faceMediaIds) {
                        // Cleared and rebuilt on each delivery, because the row positions depend
                        // on the current number of faces.
                        layoutManager.fullSpanPositions.clear();

                        int headerCount = (hasCamera ? 1 : 0) + (hasExtGallery ? 1 : 0);

                        int permissionInfoItemCount = 0;

                        if (permissionItemAdapter != null) {
                            boolean permDenied = !PermissionHelper.hasStoragePermission(requireContext());
                            permissionItemAdapter.setVisible(permDenied);
                            if (permDenied) {
                                layoutManager.markFullSpan(headerCount);

                                permissionInfoItemCount = 1;
                            }
                        }

                        PhotoChooserImageAdapter adapter = (PhotoChooserImageAdapter) mainAdapter;
                        adapter.diffSetter.setData(faceMediaIds);

                        // The face finder progress item follows the faces and spans the full row
                        int progressPosition = headerCount + (faceMediaIds == null ? 0 : faceMediaIds.length) + permissionInfoItemCount;

                        // Example: a camera item only, permission denied and 8 faces puts the
                        // permission row at 1 and the progress row at 1 + 8 + 1 = 10.
                        layoutManager.markFullSpan(progressPosition);

                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != groupAdapter) {
                            recyclerView.setAdapter(groupAdapter);
                        }
                    }
                });

                FaceFinderService.getWorkInfo(requireContext()).observe(getViewLifecycleOwner(), workInfoObserver);
                break;
            case Album:
                model.albumFor(albumName).observe(getViewLifecycleOwner(), new Observer<long[]>() {
                    @Override
                    public void onChanged(long[] data) {
                        // Album pages mark only the permission row as full-span, so once
                        // permission is granted the item is hidden and all marks are cleared.
                        if (permissionItemAdapter != null && permissionItemAdapter.visible && PermissionHelper.hasStoragePermission(requireContext())) {
                            permissionItemAdapter.setVisible(false);
                            layoutManager.fullSpanPositions.clear();
                        }

                        PhotoChooserImageAdapter adapter = (PhotoChooserImageAdapter) mainAdapter;
                        adapter.diffSetter.setData(data);

                        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                        if (currentAdapter != groupAdapter) {
                            recyclerView.setAdapter(groupAdapter);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Reads the window's visible frame, so the result depends on the window size; a zero width
     * falls back to the display width in computeSpanCount.
     */
    public static int spanCountForView(View view) {
        Rect bounds = new Rect();
        view.getWindowVisibleDisplayFrame(bounds);
        return computeSpanCount(view.getContext(), bounds.width());
    }

    /**
     * n cells of width w with n - 1 gaps of s fit in W when n(w + s) <= W + s, which is why the
     * spacing is added to the width. Example: W 1080, w 300, s 6 gives 1086 / 306 = 3 columns,
     * raised to the resource minimum if that is larger.
     */
    public static int computeSpanCount(Context context, int windowWidth) {
        Resources res = context.getResources();
        int itemMinWidth = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_item_min_width);
        int spacing = res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        int minSpanCount = res.getInteger(R.integer.photo_chooser_span_count_min);
        // A zero or negative width, such as from a view that is not yet attached, falls back to
        // the display width.
        if (windowWidth <= 0) {
            windowWidth = res.getDisplayMetrics().widthPixels;
        }
        windowWidth -= 0;
        int spanCount = Math.max(minSpanCount, (spacing + windowWidth) / (itemMinWidth + spacing));
        if (UtilsCommon.isTablet(context)) {
            // Tablets get one column fewer, but never fewer than 3.
            spanCount = Math.max(3, spanCount - 1);
        }
        return spanCount;
    }

    /**
     * Returns the width of one grid cell: (W + s) / n - s. For example, W 1080, s 6 and 3 columns
     * give 1086 / 3 - 6 = 356, and 3 × 356 + 2 × 6 = 1080.
     */
    public static int computeItemSpacing(View parent) {
        int gridSpanCount = spanCountForView(parent);
        Rect bounds = new Rect();
        parent.getWindowVisibleDisplayFrame(bounds);
        int windowWidth = bounds.width();
        if (windowWidth <= 0) {
            windowWidth = parent.getResources().getDisplayMetrics().widthPixels;
        }
        int spacing = parent.getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
        int itemSize = (windowWidth + spacing) / gridSpanCount - spacing;
        return itemSize;
    }

    public final void startFaceFinderIfNeeded() {
        if (faceFinderDone || faceFinderWorkId != null || layoutManager == null || faceProgressAdapter == null || UtilsCommon.isDead(this)) {
            return;
        }

        int count = layoutManager.getItemCount();
        // Proceeds only when the last item is visible. For an empty list, count - 1 and the last
        // visible position are both -1, so the check passes.
        if (layoutManager.findLastVisibleItemPosition() < count - 1 || isFaceFinderRunning) {
            return;
        }

        // Header items are counted only on Face pages, where they share the grid with the faces.
        int numItems = type == Type.Face ? mainAdapter.getItemCount() : imageAdapter.getItemCount();
        int numAllItems = numItems + (type == Type.Face && hasCamera ? 1 : 0) + (type == Type.Face && hasExtGallery ? 1 : 0);
        // Round up to full grid rows and add two more rows.
        int numNeeded = numItems + (numAllItems % gridSpanCount > 0 ? gridSpanCount - (numAllItems % gridSpanCount) : 0) + gridSpanCount * 2;
        // REPLACE is WorkManager's unique-work policy; a pending request under the same name is
        // replaced. A null id means nothing was enqueued.
        faceFinderWorkId = FaceFinderService.enqueue(getContext(), numNeeded, ExistingWorkPolicy.REPLACE);

        if (faceFinderWorkId != null) {
            isFaceFinderRunning = true;

            // Follows this one request by id, in addition to workInfoObserver's view of all
            // face-search work.
            LiveData<WorkInfo> workInfo = WorkManagerImpl.getInstance(getContext()).getWorkInfoByIdLiveData(faceFinderWorkId);
            workInfo.observe(getViewLifecycleOwner(), new FaceFinderWorkObserver(this));
        }

        // Posted whether or not work was enqueued.
        recyclerView.post(new FaceFinderScrollTask(this));
    }

    /**
     * Registered in loadContent for face pages. The running flag is updated before the liveness
     * check so it stays current even when the UI is not updated.
     */
    public Observer<List<WorkInfo>> workInfoObserver = new Observer<List<WorkInfo>>() {
        @Override
        public void onChanged(List<WorkInfo> workInfos) {
            // The face finder counts as running while any of its work is running or enqueued.
            boolean running = false;
            // A null or empty list counts as not running.
            if (!UtilsCommon.isEmpty(workInfos)) {
                for (WorkInfo info : workInfos) {
                    WorkInfo.State state = info.getState();
                    if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                        running = true;
                        break;
                    }
                }
            }
            isFaceFinderRunning = running;

            if (UtilsCommon.isDead(PhotoChooserImageFragment.this) || faceProgressAdapter == null) {
                return;
            }

            if (!isFaceFinderRunning) {
                // When no search is running, another may start if the user is at the end and no
                // work id is held.
                startFaceFinderIfNeeded();
            }
            // The progress row is shown only while a search is running or enqueued.
            faceProgressAdapter.setVisible(isFaceFinderRunning);

            updateEmptyView();
        }
    };

    /**
     * The empty view shows only when the content adapter has no items and both the progress row
     * and the permission row are hidden; any one of the three hides it.
     */
    public void updateEmptyView() {
        int numChilds = mainAdapter != null && mainAdapter.getItemCount() > 0 ? 1 : 0;
        numChilds += faceProgressAdapter != null && faceProgressAdapter.visible ? 1 : 0;
        numChilds += permissionItemAdapter != null && permissionItemAdapter.visible ? 1 : 0;
        emptyView.setVisibility(numChilds > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Parcelled by ordinal, so reordering the constants changes what an already-parcelled value
     * means.
     */
    public enum Type implements Parcelable {
        Album, Recent, Face, GalleryRecent, FaceRecent;

        /**
         * The argument key is the enum's fully qualified class name.
         */
        public static final String EXTRA = Type.class.getName();

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                // An ordinal outside the constants throws ArrayIndexOutOfBoundsException.
                return Type.values()[in.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds only an int and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
