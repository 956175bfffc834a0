/*
 * Lists photo albums as rows with a thumbnail, a display name and, for albums not flagged as
 * Google Photos, an item count. New album arrays pass through an AsyncDiffSetter that is built
 * with this adapter as its target, and createDiffCallback and dispatchUpdates are the overrides
 * that supply the diff and apply its result. dispatchUpdates swaps the array in, notifies the
 * RecyclerView through the diff result or a refresh from the old size, and then runs
 * onLoadedRunnable. isLoaded stays false until an array is applied, which separates "not loaded
 * yet" from an empty album list. Row clicks go from each holder to the listener passed to the
 * constructor.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.AlbumPicker;
import com.velvador.photostudio.diffutil.ArrayDiffUtil;
import com.velvador.photostudio.diffutil.AsyncDiffSetter;
import com.velvador.photostudio.diffutil.GroupAdapterListUpdateCallback;
import com.velvador.photostudio.loaders.DataLoading;
import com.velvador.photostudio.models.AlbumData;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

public class PhotoChooserAlbumAdapter extends GroupAdapter implements DataLoading<AlbumData[]> {
    public static final String groupTag = UtilsCommon.makeTag(PhotoChooserAlbumAdapter.class.getSimpleName());

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;

    public final OnItemClickListener clickListener;

    /**
     * Null until the first dispatchUpdates; replaced wholesale, never edited in place here.
     */
    public AlbumData[] albums;

    public final AsyncDiffSetter<AlbumData[]> diffSetter;
    /**
     * Optional hook run after every applied update, once the adapter has been notified.
     */
    public Runnable onLoadedRunnable;
    /**
     * Forwards diff notifications to this group adapter.
     */
    public final GroupAdapterListUpdateCallback updateCallback;

    public PhotoChooserAlbumAdapter(Context context,
                                    LifecycleOwner lifecycleOwner,
                                    RequestManager requestManager,
                                    OnItemClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.requestManager = requestManager;
        this.clickListener = clickListener;
        this.diffSetter = new AsyncDiffSetter<>(lifecycleOwner, this);
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public DiffUtil.Callback createDiffCallback(AlbumData[] newData) {
        // Diffs the array currently shown against the incoming one.
        return new ArrayDiffUtil<>(albums, newData);
    }

    @Override
    public void dispatchUpdates(AlbumData[] newData, DiffUtil.DiffResult diffResult) {
        // Taken before the swap so refreshFrom knows how many old rows existed: 4 albums replaced
        // by 6 without a diff result call refreshFrom(4).
        final int oldSize = getItemCount();
        this.albums = newData;

        // A diff result sends precise insert, remove and change events; a null result falls back
        // to a full refresh.
        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(updateCallback);
        } else {
            refreshFrom(oldSize);
        }

        final Runnable onLoadedRunnable = this.onLoadedRunnable;
        if (onLoadedRunnable != null) {
            onLoadedRunnable.run();
        }
    }

    @Override
    public boolean isLoaded() {
        // An empty array still counts as loaded; only null means not yet loaded.
        return albums != null;
    }

    @Override
    public String getTitle() {
        return groupTag;
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.length;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.photo_chooser_album_item;
    }

    @Override
    public boolean isSelectable(int adapterPosition) {
        return adapterPosition >= 0 && adapterPosition < getItemCount();
    }

    @Override
    public AlbumData getItem(int adapterPosition) {
        // Same bounds as isSelectable; out-of-range positions return null.
        return adapterPosition >= 0 && adapterPosition < getItemCount() ? albums[adapterPosition] : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AlbumHolder holder = (AlbumHolder) viewHolder;
        // Cancels any earlier thumbnail request on this reused view before binding new data.
        requestManager.clear(holder.thumbnail);

        final AlbumData album = getItem(position);
        // Assumes a bound position is in range, so the album is not null here.
        holder.titleText.setText(AlbumPicker.getDisplayName(context, album.albumName));

        // Albums flagged as Google Photos hide the count view; others show it as a plain integer,
        // e.g. 12 as "12".
        if (album.isGooglePhotosAlbum) {
            holder.countText.setVisibility(View.GONE);
        } else {
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(Integer.toString(album.count));
        }

        // With an empty uri the thumbnail is blanked and no request is started.
        if (UtilsCommon.isEmptyUri(album.uri)) {
            holder.thumbnail.setImageBitmap(null);
        } else {
            // No disk caching; the image is center-cropped, a corrupted-image icon shows on error,
            // and GlideUtils.AndroidResRequestListener observes the request.
            requestManager.load(album.uri)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .centerCrop()
                    .addListener(new GlideUtils.AndroidResRequestListener())
                    .into(holder.thumbnail);
        }

        // Attached after the views are filled, so clicks reach the listener only for bound rows.
        holder.clickListener = clickListener;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        AlbumHolder holder = (AlbumHolder) viewHolder;
        // After the parent's recycling, the thumbnail request and the listener are released.
        super.onViewRecycled(holder);
        requestManager.clear(holder.thumbnail);
        holder.clickListener = null;
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ImageView thumbnail;
        public final TextView titleText;
        public final TextView countText;

        public OnItemClickListener clickListener;

        public AlbumHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.photo_chooser_album_item, parent, false));

            final View itemView = this.itemView;
            this.thumbnail = (ImageView) itemView.findViewById(android.R.id.icon);
            this.titleText = (TextView) itemView.findViewById(android.R.id.text1);
            this.countText = (TextView) itemView.findViewById(android.R.id.text2);

            // The whole row is the click target, and it forwards to the listener set on bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            this.clickListener = null;
        }

        @Override
        public void onClick(View v) {
            final OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
