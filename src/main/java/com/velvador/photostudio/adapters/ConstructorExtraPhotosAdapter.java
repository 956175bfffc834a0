/*
 * Shows a private copy of a list of photo URIs as circular thumbnails inside a grouped list, with
 * one row per URI and none of them selectable. Binding cancels any earlier image request for the
 * view, then starts a circle-cropped bitmap load with a placeholder. Recycling clears the request
 * again and drops the click listener.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.viewholders.ConstructorVariantViewHolder;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class ConstructorExtraPhotosAdapter extends GroupAdapter
{
    public static final String TAG= UtilsCommon.getTag(ConstructorExtraPhotosAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final RequestManager glideManager;
    /**
     * One listener instance is attached to every load this adapter starts.
     */
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> circleLoadSetter= new GlideUtils.OvalOutlineOnLoadSetter<>();
    public List<Uri> uris;
    public final OnItemClickListener clickListener;

    public ConstructorExtraPhotosAdapter(Context context, List<Uri> uris, OnItemClickListener clickListener)
    {
        this.glideManager= Glide.with(context);
        this.inflater= LayoutInflater.from(context);
        // Copied, so later edits to the caller's list do not change what is shown.
        this.uris= new ArrayList<>(uris);
        this.clickListener= clickListener;
        // Ids are positions, so an id follows the index, not the URI.
        setHasStableIds(true);
    }

    @Override
    public String getTitle()
    {
        return TAG;
    }

    @Override
    public int getItemCount()
    {
        // A null or empty list gives zero rows.
        return UtilsCommon.isEmpty(uris)?0:uris.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return R.layout.item_constructor_variant;
    }

    @Override
    public boolean isSelectable(int position)
    {
        return false;
    }

    @Override
    public Uri getItem(int position)
    {
        // Out-of-range positions yield null instead of throwing; onBindViewHolder then skips the
        // row.
        return Utils.isValidListIndex(uris, position)?uris.get(position):null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ConstructorVariantViewHolder viewHolder= (ConstructorVariantViewHolder)holder;
        Uri uri= getItem(position);

        if(uri==null)
            return;

        ImageView imageView= viewHolder.imageView;
        // Drops any outline left over from a previous bind before the new load begins.
        imageView.setOutlineProvider(null);
        // Cancels the request a recycled view may still have running, so a late result cannot
        // replace this row's image.
        glideManager.clear(imageView);

        glideManager.asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.circle_placeholder)
                    .addListener(circleLoadSetter)
                    .into(imageView);

        viewHolder.listener= clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ConstructorVariantViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        ConstructorVariantViewHolder viewHolder= (ConstructorVariantViewHolder)holder;
        super.onViewRecycled(viewHolder);
        // Stops any pending load and unhooks the listener, so a row waiting in the pool neither
        // receives images nor forwards clicks.
        glideManager.clear(viewHolder.imageView);
        viewHolder.listener= null;
    }
}
