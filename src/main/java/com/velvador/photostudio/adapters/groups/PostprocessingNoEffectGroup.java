/*
 * A single-cell effect group that shows the caller's source image with a "none" label instead of a
 * template list. The count is fixed at one, template lookups return null, and setItems throws, so
 * the inherited list is never used. Binding loads the given uri through Glide keyed by cacheKey,
 * with no disk cache, and reports load failures to exceptionListener while the context is alive.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class PostprocessingNoEffectGroup extends PostprocessingEffectGroup {
    public static final String logTag = UtilsCommon.getTag(PostprocessingNoEffectGroup.class.getSimpleName());
    public final String noneLabel;
    public final Uri uri;
    public final String cacheKey;
    public final OnException exceptionListener;

    public interface OnException {
        void onException(Throwable e);
    }

    public PostprocessingNoEffectGroup(
            final Context context,
            final LifecycleOwner lifecycleOwner,
            final Uri uri,
            final String cacheKey,
            final OnItemLongClickListener longClickListener,
            final OnException exceptionListener
    ) {
        // An empty selected set means setChecked never shows the secondary or edit icon for this
        // cell.
        super(context, lifecycleOwner, Collections.emptySet(), longClickListener);
        this.noneLabel = context.getResources().getString(R.string.badge_none);
        this.uri = uri;
        this.cacheKey = cacheKey;
        this.exceptionListener = exceptionListener;
        setHasStableIds(true);
    }

    @Override
    public String getTitle() {
        return logTag;
    }

    @Nullable
    @Override
    @Deprecated
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getItemCount() {
        // Fixed at one regardless of the inherited items field.
        return 1;
    }

    @Override
    public boolean isSelectable(int position) {
        return position == 0;
    }

    @Nullable
    @Override
    @Deprecated
    public TemplateModel getTemplate(int pos) {
        return null;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (!isSelectable(position)) {
            return;
        }
        // The label and plate background are set on each bind, so any state left by the parent's
        // binding path is overwritten.
        holder.title.setText(noneLabel);
        holder.title.setBackgroundResource(R.drawable.neuro_item_title_plate_bg);
        holder.title.setVisibility(View.VISIBLE);
        glide.clear(holder.image);
        final RequestListener listener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                // Returning true claims the failure, so Glide does not apply its own failure
                // handling to the target once the context is gone.
                if (UtilsCommon.isDead(context)) {
                    return true;
                }
                exceptionListener.onException(e);
                // Returning false lets Glide continue its normal failure handling after the
                // listener is notified.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
        glide.asBitmap()
            .load(uri)
            .apply(UtilsCommon.getGlideOption(context))
            .override(thumbnailSize)
            .signature(new ObjectKey(cacheKey))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .addListener(listener)
            .into(holder.image);
        holder.longClickListener = longClickListener;
    }

    @Deprecated
    @Override
    public void setItems(List<TemplateModel> items) {
        // This group's content comes only from uri, so replacing the list is rejected.
        throw new UnsupportedOperationException();
    }

}
