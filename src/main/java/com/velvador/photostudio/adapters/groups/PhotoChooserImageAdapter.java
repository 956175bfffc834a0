/*
 * Shows the device's images in the photo chooser grid, each item being a long image id whose
 * stable id is that same value. New id arrays arrive through the AsyncDiffSetter. It diffs them
 * against the current itemIds in createDiffCallback, and dispatchUpdates then swaps the array in
 * and applies the diff or refreshes from the old count. Binding turns each id into a content URI
 * and loads it with Glide. The load listener records failures in failedIds, which makes
 * isSelectable false for those ids until a later load of the same id succeeds.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.diffutil.AsyncDiffSetter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.diffutil.LongDiffUtil;
import com.velvador.photostudio.loaders.DataLoading;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserImageAdapter extends GroupAdapter implements DataLoading <long[]> {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserImageAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    /**
     * Seeded once from the constructor; onBindViewHolder asks it for a priority per position, so
     * load priorities vary across positions.
     */
    public final GlideUtils.PriorityRandomizer priorityRandomizer;
    // Ids whose image failed to load; such items are not selectable
    public final ArrayList<Long> failedIds = new ArrayList<>();

    public final OnItemClickListener listener;

    /**
     * Built with this adapter as its DataLoading target, so it is what calls createDiffCallback
     * and dispatchUpdates.
     */
    public final AsyncDiffSetter<long[]> diffSetter;
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    /**
     * Null until the first dispatchUpdates; while null, isLoaded is false and getItemCount is 0.
     */
    public long[] itemIds;
    /**
     * Runs after every dispatch, whether a diff was applied or a full refresh was done.
     */
    public Runnable afterUpdate;

    public PhotoChooserImageAdapter(Context context, LifecycleOwner lifecycleOwner, int seed, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        requestManager = Glide.with(context);
        this.listener = listener;
        this.priorityRandomizer = new GlideUtils.PriorityRandomizer(seed);
        this.diffSetter = new AsyncDiffSetter<>(lifecycleOwner, this);
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);
        // Stable ids are valid because getItemId returns the image id itself.
        setHasStableIds(true);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(long[] newItems) {
        // Compares the array currently shown, which is still null before the first load, with the
        // incoming one.
        return new LongDiffUtil(itemIds, newItems);
    }

    @Override
    public void dispatchUpdates(long[] newItems, DiffUtil.DiffResult result) {
        // Must be read before itemIds is replaced, because getItemCount reads itemIds; with 10 old
        // ids and 4 new ones, refreshFrom gets 10.
        int oldItemCount = getItemCount();
        itemIds = newItems;
        // Without a diff result the adapter cannot report fine-grained moves, so it refreshes
        // everything from the old count.
        if (result != null) {
            result.dispatchUpdatesTo(listUpdateCallback);
        }
        else {
            refreshFrom(oldItemCount);
        }
        if (afterUpdate != null) {
            afterUpdate.run();
        }
    }

    @Override
    public boolean isLoaded() {
        return itemIds != null;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return itemIds == null ? 0 : itemIds.length;
    }

    @Override
    public long getItemId(int item) {
        return getItem(item);
    }

    @Override
    public int getItemViewType(int item) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public boolean isSelectable(int item) {
        Long id = getItem(item);
        // Out-of-range positions give a null id and are not selectable; ids whose last load failed
        // are also excluded.
        return id != null && !failedIds.contains(id);
    }

    @Override
    public Long getItem(int item) {
        // Negative or too-large positions give null, and so does any position while itemIds is
        // null, since the count is then 0.
        return item < 0 || item >= getItemCount() ? null : itemIds[item];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        // Cancels whatever request the recycled icon still had, so a late result for a previous id
        // does not overwrite this one.
        requestManager.clear(iHolder.icon);
        final Long item = getItem(position);
        // Appends the id to the images content URI; id 42 becomes that URI with a final segment of
        // 42.
        Uri uri = ContentUris.withAppendedId(UtilsCommon.getImagesContentUri(), item);
        // Loads without disk caching, center-cropped, showing a gray placeholder while loading and
        // the error drawable on failure.
        requestManager
                .asBitmap()
                .load(uri)
                .dontAnimate()
                .priority(priorityRandomizer.nextPriority(position))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .error(R.drawable.image_error_placeholder)
                .centerCrop()
                .placeholder(R.color.gray_background)
                .addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // The contains check keeps each id in the list at most once across
                        // repeated failed binds; returning false lets Glide still show the error
                        // drawable.
                        if (!failedIds.contains(item)) failedIds.add(item);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // A successful reload removes the id, making the item selectable again.
                        failedIds.remove(item);
                        return false;
                    }
                })
                .into(iHolder.icon);
        // Attached on bind and cleared in onViewRecycled, so only bound holders carry the
        // listener.
        iHolder.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        super.onViewRecycled(iHolder);
        iHolder.listener = null;
    }
}
