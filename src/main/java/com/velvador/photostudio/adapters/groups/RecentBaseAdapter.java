/*
 * Base for a RecyclerView group of recent photos held as a list of RecentData, with multi-choice
 * selection and Glide thumbnails. New lists arrive through an AsyncDiffSetter built with this
 * adapter: createDiffCallback compares the current items with the new list, and dispatchUpdates
 * installs the list, applies the diff or a full refresh, then runs onDataChanged. Each bind loads
 * the thumbnail from cache, source and server URIs and wires the multi-choice controller to the
 * RecyclerView captured on attach. Strings of URIs whose loads failed are kept in loadedUris, and
 * isSelectable turns those items off.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.adapters.MultiChoiceController;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
import com.velvador.photostudio.diffutil.AsyncDiffSetter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.diffutil.ListDiffUtil;
import com.velvador.photostudio.loaders.DataLoading;
import com.velvador.photostudio.models.RecentData;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class RecentBaseAdapter extends GroupAdapter implements DataLoading {
    public static final String TAG = UtilsCommon.makeTag(RecentBaseAdapter.class.getSimpleName());
    /**
     * Bundle key for the saved selection; lowercasing with Locale.US keeps the key the same under
     * every device locale.
     */
    public static final String EXTRA_SELECTED_POSITIONS = TAG.toLowerCase(Locale.US) + "_multi_choice_list";
    // ------------------------------------------------------------------------------
    public final OnItemClickListener clickListener;
    //-----------------------------------------------------------------------------
    public final MultiChoiceController<PhotoChooserViewHolder> multiChoiceController;
    /**
     * Loaded once here and handed to every thumbnail request as the error image.
     */
    public final Drawable errorPlaceholder;
    //-----------------------------------------------------------------------------
    public final RequestManager glide;
    public final LayoutInflater inflater;
    /**
     * Wraps this adapter so dispatchUpdates can apply DiffUtil results through it.
     */
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    // ------------------------------------------------------------------------------
    public final Context context;
    //-----------------------------------------------------------------------------
    public final HashSet<String> loadedUris = new HashSet<>();
    @SuppressWarnings("unused")
    public final AsyncDiffSetter<List<RecentData>> diffSetter;
    /**
     * Optional hook run after every list change, whether a diff or a full refresh was applied.
     */
    public Runnable onDataChanged;
    /**
     * Stays null until the first dispatch; isLoaded tells that apart from an empty list.
     */
    public List<RecentData> items;
    /**
     * The RecyclerView this adapter is attached to, or null while detached; every bind passes it
     * to the multi-choice controller.
     */
    public RecyclerView recyclerView2;

    // ------------------------------------------------------------------------------

    public RecentBaseAdapter(Context context, LifecycleOwner lifecycleOwner, Bundle savedInstanceState,
                             OnItemClickListener clickListener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        this.context = context;
        //-------------------------------------------------------------------------
        inflater = LayoutInflater.from(context);
        errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
        //-------------------------------------------------------------------------
        this.clickListener = clickListener;
        //-------------------------------------------------------------------------
        ArrayList<Integer> savedItems = savedInstanceState != null ? savedInstanceState.getIntegerArrayList(EXTRA_SELECTED_POSITIONS) : null;

        if (savedItems != null && savedItems.size() <= 0) {
            savedItems = null;
        }
        multiChoiceController = new MultiChoiceController<>(this, multiChoiceListener, savedItems);
        //-------------------------------------------------------------------------
        glide = Glide.with(context);
        //-------------------------------------------------------------------------
        diffSetter = new AsyncDiffSetter<>(lifecycleOwner, this);
        //-------------------------------------------------------------------------
        listUpdateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(Object newData) {
        List<RecentData> cast = (List<RecentData>) newData;
        // items may still be null before the first load; it is passed to ListDiffUtil as it is.
        return new ListDiffUtil<>(items, cast);
    }

    @Override
    public void dispatchUpdates(Object newData, @Nullable DiffUtil.DiffResult result) {
        //noinspection unchecked
        List<RecentData> cast = (List<RecentData>) newData;
        // The count is read before items is replaced, because getItemCount reads items and
        // refreshFrom needs the old size, e.g. 10 old rows and 7 new gives refreshFrom(10).
        int lastSize = getItemCount();
        items = cast;
        //-------------------------------------------------------------------------
        if (result != null) {
            // With a diff result only the changed ranges are notified; without one the whole group
            // is refreshed from the old size.
            result.dispatchUpdatesTo(listUpdateCallback);
        } else {
            refreshFrom(lastSize);
        }
        //-------------------------------------------------------------------------
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }

    @Override
    public boolean isLoaded() {
        // Any installed list counts as loaded, even an empty one.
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
    public long getItemId(int position) {
        // Stable id from a 64-bit hash of sourceUri, or -1 when the position is out of range or
        // sourceUri is empty; items sharing a sourceUri share an id.
        long itemId = -1;

        RecentData item = getItem(position);

        if (item != null && !TextUtils.isEmpty(item.sourceUri)) {
            itemId = Utils.hashString64(item.sourceUri);
        }

        return itemId;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public boolean isSelectable(int position) {
        // Selectable only for an in-range item whose sourceUri string is not in loadedUris; the
        // load listener adds the column URI's string when its image fails to load and removes it
        // once it loads, so this relies on that string matching sourceUri exactly.
        return position >= 0 && position < getItemCount() && !loadedUris.contains(items.get(position).sourceUri);
    }

    @Override
    public RecentData getItem(int position) {
        // Null when out of range, which covers every position while items is null.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the multi-choice bindings; onDetachedFromRecyclerView sets it back to null.
        this.recyclerView2 = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new PhotoChooserViewHolder(inflater, parent, type);
    }

    public void onBindViewHolder(PhotoChooserViewHolder holder, int position) {
        // Cancels the pending load of a reused holder before the new one starts.
        glide.clear(holder.icon);
        //-------------------------------------------------------------------------
        if (holder.itemView.getVisibility() != View.VISIBLE) {
            holder.itemView.setVisibility(View.VISIBLE);
        }
        if (holder.itemView.isPressed()) {
            holder.itemView.setPressed(false);
        }
        // ------------------------------------------------------------------------------
        RecentData item = getItem(position);
        // cacheFile and remoteUri go through parseUriOrNull, while sourceUri is parsed directly
        // with Uri.parse.
        Uri cacheUri = Utils.parseUriOrNull(item.cacheFile);
        Uri serverUri = Utils.parseUriOrNull(item.remoteUri);
        Uri sourceUri = Uri.parse(item.sourceUri);
        //-------------------------------------------------------------------------
        Uri chooserUri = sourceUri;
        //-------------------------------------------------------------------------
        GlideUtils.loadInto(glide, cacheUri, sourceUri, serverUri, holder.icon, errorPlaceholder, imageLoadListener, chooserUri, null);
        //-------------------------------------------------------------------------
        multiChoiceController.bindChoiceListeners(recyclerView2, holder, position, false);
        holder.listener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates a PhotoChooserViewHolder for every type, so this cast holds
        // for holders it made.
        onBindViewHolder((PhotoChooserViewHolder) holder, position);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView2 = null;
    }

    public void onViewRecycled(PhotoChooserViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels the load, hands the holder back to the multi-choice controller and drops the
        // click listener, so a recycled view triggers no stale action.
        glide.clear(holder.icon);
        //-------------------------------------------------------------------------
        multiChoiceController.recycleHolder(holder);
        holder.listener = null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((PhotoChooserViewHolder) holder);
    }

    //------------------------------------------------------------------------------
    public final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener = new GlideUtils.OnRecyclerItemImageLoadListener() {

        @Override
        public void onImageLoaded(Uri target, Uri primaryTarget) {
            // A successful load removes the target's string, so its item becomes selectable again.
            if (!UtilsCommon.isUriEmpty(target)) {
                String path = target.toString();
                loadedUris.remove(path);
            }
        }

        @Override
        public void onImageLoadFailed(Uri result) {
            // A failure is recorded only while the context is alive and the URI is not empty.
            if (!UtilsCommon.isContextDead(context) && !UtilsCommon.isUriEmpty(result)) {
                String path = result.toString();
                loadedUris.add(path);
            }
        }
    };
    // ------------------------------------------------------------------------------
}
