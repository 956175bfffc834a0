/*
 * Shows web image search results in the photo chooser grid, with stable ids taken from a 64-bit
 * hash of each result's contentUrl. Result lists arrive through the AsyncDiffSetter. ListDiffUtil
 * compares them with the current list, and dispatchUpdates swaps the list in, then applies the
 * diff or refreshes from the old count before running afterUpdate. Each bound cell is forced to an
 * imageSize square and shows a translucent accent-color placeholder while the thumbnail loads. The
 * thumbnail URL carries sizeQuery; recycling cancels the load and restores the default layout
 * size.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.client.ImageSearchAPI;
import com.velvador.photostudio.diffutil.AsyncDiffSetter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.diffutil.ListDiffUtil;
import com.velvador.photostudio.loaders.DataLoading;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Locale;

public class PhotoChooserWebImageAdapter extends GroupAdapter implements DataLoading <List <ImageSearchAPI.SearchItem>> {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebImageAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final RequestManager requestManager;

    /**
     * Full size given to both width and height of every bound icon; the thumbnail size requested
     * from the server is derived from it.
     */
    public final int imageSize;
    // Thumbnail size parameters appended to the thumbnail URL
    public final String sizeQuery;

    public final OnItemClickListener listener;
    public final AsyncDiffSetter<List <ImageSearchAPI.SearchItem>> diffSetter;
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    /**
     * Null until the first dispatch; while null, getItemCount is 0 and isLoaded is false.
     */
    public List<ImageSearchAPI.SearchItem> items;
    public Runnable afterUpdate;

    public PhotoChooserWebImageAdapter(Context context, LifecycleOwner lifecycleOwner, int maxImageSize, OnItemClickListener listener) {
        imageSize = maxImageSize;
        // The parameter is reused as the requested thumbnail edge, halved only above 200: 300
        // becomes 150, while 200 and 180 stay as they are.
        maxImageSize = imageSize > 200 ? imageSize / 2 : imageSize;
        // Locale.US keeps the digits ASCII; an edge of 150 yields "&w=150&h=150&c=7".
        this.sizeQuery = String.format(Locale.US, "&w=%d&h=%d&c=7", maxImageSize, maxImageSize);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.requestManager = Glide.with(context);
        this.diffSetter = new AsyncDiffSetter<>(lifecycleOwner, this);
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);
        setHasStableIds(true);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(List <ImageSearchAPI.SearchItem> newItems) {
        // Diffs the list currently shown, null before the first load, against the incoming one.
        return new ListDiffUtil <>(items, newItems);
    }

    @Override
    public void dispatchUpdates(List <ImageSearchAPI.SearchItem> newItems, DiffUtil.DiffResult result) {
        // Read before the list is swapped, since getItemCount reads items; refreshFrom needs the
        // old size.
        int oldItemCount = getItemCount();
        items = newItems;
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
        return items != null;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int item) {
        ImageSearchAPI.SearchItem searchItem = getItem(item);
        // Two results with the same contentUrl hash to the same stable id.
        return Utils.hashString64(searchItem.contentUrl);
    }

    @Override
    public int getItemViewType(int item) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public boolean isSelectable(int item) {
        return true;
    }

    @Override
    public ImageSearchAPI.SearchItem getItem(int item) {
        // Returns null whenever Utils.isValidListIndex rejects the index for the current list.
        return Utils.isValidListIndex(items, item) ? items.get(item) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        final ImageSearchAPI.SearchItem item = getItem(position);
        // A null item leaves the holder exactly as it was, listener included.
        if (item != null) {
            // Reapplied on every bind because onViewRecycled resets the icon to MATCH_PARENT by
            // WRAP_CONTENT.
            setViewSize(iHolder.icon, imageSize, imageSize);
            ColorDrawable placeHolder;
            try {
                // Prefixing 44 sets the alpha byte, so accentColor "FF0000" parses as "#44FF0000",
                // red at about 27% opacity. An accent that does not parse falls back to an opaque
                // light gray.
                placeHolder = new ColorDrawable(Color.parseColor("#44" + item.accentColor));
            }
            catch (Throwable ignored) {
                placeHolder = new ColorDrawable(0xffe0e0e0);
            }
            // A question mark is added only when the URL has none, so "thumb?id=5" becomes
            // "thumb?id=5&w=150&h=150&c=7" and "thumb" becomes "thumb?&w=150&h=150&c=7".
            final Uri uri = TextUtils.isEmpty(item.thumbnailUrl) ? null : Utils.parseUriOrNull(item.thumbnailUrl + (item.thumbnailUrl.contains("?") ? "" : "?") + sizeQuery);
            // With no usable URI, any earlier request on the icon is cancelled first so it cannot
            // replace the placeholder set here.
            if (UtilsCommon.isEmpty(uri)) {
                requestManager.clear(iHolder.icon);
                iHolder.icon.setImageDrawable(placeHolder);
            }
            else {
                // No transformation and AT_LEAST downsampling keep the decoded bitmap at least as
                // large as the target while avoiding a full-size decode; nothing is written to
                // disk cache.
                requestManager
                        .asBitmap()
                        .load(uri)
                        .dontAnimate()
                        .dontTransform()
                        .downsample(DownsampleStrategy.AT_LEAST)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.image_error_placeholder)
                        .placeholder(placeHolder)
                        .into(iHolder.icon);
            }
            iHolder.listener = listener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        PhotoChooserViewHolder iHolder = (PhotoChooserViewHolder) holder;
        super.onViewRecycled(iHolder);
        // The load is cancelled and the size is reset before reuse, so the next bind starts from
        // the default layout.
        requestManager.clear(iHolder.icon);
        setViewSize(iHolder.icon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iHolder.listener = null;
    }

    public final void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Views without layout params are left untouched.
        if (layoutParams == null) {
            return;
        }
        // setLayoutParams is called only on a real change, avoiding a layout request on every
        // bind.
        if (layoutParams.width != width || layoutParams.height != height) {
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }
}
