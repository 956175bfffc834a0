/*
 * Shows each ConstructorModel's original photo as a circular thumbnail, with the selected one
 * enlarged and models that have errors dimmed under an error foreground. The whole list counts as
 * empty when the first model has no original. setSelectedPosition stores the new position and
 * refreshes both the previously selected row and the new one. Binding and recycling manage the
 * scale and the image request, so pooled views start unscaled and without a pending load.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.viewholders.ConstructorVariantViewHolder;
import com.velvador.photostudio.controls.ForegroundImageView;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class ConstructorVariantRecyclerViewAdapter extends GroupAdapter
{
    public static final String TAG= UtilsCommon.getTag(ConstructorVariantRecyclerViewAdapter.class.getSimpleName());

    public final RequestManager glideManager;
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Loaded once and shared by every row whose model has an error.
     */
    public final Drawable errorForeground;
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> circleLoadSetter= new GlideUtils.OvalOutlineOnLoadSetter<>();
    public List<ConstructorModel> models;
    /**
     * Selected position stored as a long; -1 means none.
     */
    public long selectedId= -1;

    public final OnItemClickListener clickListener;

    public ConstructorVariantRecyclerViewAdapter(Context context, List<ConstructorModel> models, OnItemClickListener clickListener)
    {
        this.glideManager= Glide.with(context);
        this.context = context.getApplicationContext();
        this.errorForeground= ContextCompat.getDrawable(context, R.drawable.ic_error_red_small);
        this.inflater= LayoutInflater.from(context);
        this.models= new ArrayList<>(models);
        this.clickListener= clickListener;
        setHasStableIds(true);
    }

    /**
     * The argument is a position; a value of -1 on either side skips the refresh for that side.
     */
    @Override
    public void setSelectedPosition(int id)
    {
        if(selectedId==id)
            return;

        int oldId= (int)selectedId;
        selectedId= id;

        if(oldId >=0)
            refreshItem(oldId);

        if(id >=0)
            refreshItem(id);
    }

    @Override
    public String getTitle()
    {
        return TAG;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when models is null; an out-of-range position still throws from List.get.
        return models==null?null:models.get(position);
    }

    @Override
    public int getItemCount()
    {
        // Depends only on the first model: with 3 models whose first original is empty, the list
        // shows 0 rows.
        return !UtilsCommon.isEmpty(models) && !models.get(0).isOriginalEmpty()?models.size():0;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so an id follows the index, not the model.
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ConstructorVariantViewHolder viewHolder= (ConstructorVariantViewHolder)holder;
        ConstructorModel model= models==null?null:models.get(position);

        // A later model with an empty original leaves its row unbound.
        if(model==null || model.isOriginalEmpty())
            return;

        boolean error= model.hasError();
        CropNRotateModel cna= model.getOriginalModel();
        // The cached URI is preferred, and the source URI is used when the cache is empty.
        Uri uri= UtilsCommon.isEmptyUri(cna.uriPair.cache)?cna.uriPair.source.uri:cna.uriPair.cache;

        ForegroundImageView imageView= viewHolder.imageView;
        imageView.setOutlineProvider(null);
        glideManager.clear(imageView);
        glideManager.asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.circle_placeholder)
                    .addListener(circleLoadSetter)
                    .into(imageView);
        // 127 is about half of full alpha, so rows with errors look faded.
        imageView.setImageAlpha(error?127:255);
        imageView.setBackgroundResource(error?R.drawable.light_circle:0);
        imageView.setSupportForeground(error?errorForeground:ContextCompat.getDrawable(context, R.drawable.circle_selector));
        // Stops any running animation first, so the scale set next is the one that stays.
        imageView.clearAnimation();
        // Example: with selectedId 2, the row at position 2 is drawn at 1.15 times its size and
        // every other row at 1.0.
        imageView.setScaleX(position==selectedId?1.15F:1.0F);
        imageView.setScaleY(position==selectedId?1.15F:1.0F);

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
        glideManager.clear(viewHolder.imageView);
        // Resets the scale so a pooled view does not come back enlarged.
        viewHolder.imageView.setScaleX(1.0F);
        viewHolder.imageView.setScaleY(1.0F);
        viewHolder.listener= null;
    }
}
