/*
 * Shows a list of crop-and-rotate image models as checkable tiles. Each tile's checked state comes
 * from fixed.isFixed at that position. Its image is loaded through GlideUtils.loadInto from the
 * item's cached, source and optional remote uris. Holders set their click handler once, forward
 * clicks only while a listener is bound, and lose the listener and any pending load on recycle.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.Fixed;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class MixCreateFixedItemAdapter extends GroupAdapter {
    public static final String tag = UtilsCommon.makeTag(MixCreateFixedItemAdapter.class.getSimpleName());

    /**
     * Null is treated as an empty list.
     */
    public List<CropNRotateModel> items;

    public final Fixed fixed;
    public final RequestManager glide;
    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;

    public MixCreateFixedItemAdapter(Context context, RequestManager glide, Fixed fixed,
                                     OnItemClickListener listener
    ) {
        inflater = LayoutInflater.from(context);
        this.glide = glide;
        clickListener = listener;
        this.fixed = fixed;
        // The ids come from getItemId, which returns the position.
        setHasStableIds(true);
    }

    @Override
    public String getTitle() {
        return tag;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.mix_create_more_item;
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public CropNRotateModel getItem(int position) {
        return Utils.isValidListIndex(items, position)
                ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageHolder vh = (ImageHolder) holder;
        // Out-of-range positions leave the holder exactly as it was.
        if (getItem(position) == null) return;

        // Cancels any load still running for the previous binding of this holder.
        glide.clear(vh.image);
        // Clears a pressed state carried over from the holder's earlier use.
        if (vh.itemView.isPressed()) vh.itemView.setPressed(false);
        // The checked state is looked up by adapter position, the same index used for items.
        vh.frame.setChecked(fixed.isFixed(position));
        final CropNRotateModel item = getItem(position);
        if (item == null) {
            vh.image.setImageDrawable(null);
        } else {
            final ImageUriPair uriPair = item.uriPair;
            final SizedImageUri ciu = uriPair.remote;
            // The remote uri is optional; without it, null is passed in its place.
            final Uri targetUri = ciu == null ? null : ciu.uri;
            GlideUtils.loadInto(glide, uriPair.cache, uriPair.source.uri, targetUri, vh.image,
                    null, null, uriPair.source.uri, null);
        }
        vh.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final ImageHolder vh = (ImageHolder) holder;
        super.onViewRecycled(vh);
        // Stops any pending load before the view is reused elsewhere.
        glide.clear(vh.image);
        vh.clickListener = null;
    }

    public static class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final StatedFrameLayout frame;
        public final ImageView image;
        public OnItemClickListener clickListener;

        public ImageHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.mix_create_more_item, parent, false));
            // The root view is the checkable frame, and the image is its child with the id
            // android.R.id.icon.
            frame = (StatedFrameLayout) itemView;
            image = itemView.findViewById(android.R.id.icon);
            // The handler is attached once; onClick does nothing while clickListener is null.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(this, v);
        }
    }
}
