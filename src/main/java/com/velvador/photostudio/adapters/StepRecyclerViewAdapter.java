/*
 * Shows composition steps as circular thumbnails loaded with Glide, with an optional extra loader
 * slot after the steps. getItemCount adds that slot when hasLoader is set. onBindViewHolder turns
 * any position with no step, and any step flagged hidden, into a static placeholder with clicks
 * disabled. Visible steps load their thumbnail through a circle transform and get the shared
 * listener. onViewRecycled clears the Glide request and the listener, so a reused holder never
 * shows or reports an earlier step.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;

import java.util.List;

public class StepRecyclerViewAdapter extends RecyclerView.Adapter {
    public final RequestManager glide;
    public final Context appContext;
    public final LayoutInflater inflater;
    public final OnItemClickListener listener;
    /**
     * When true, one position past the last step is counted; it has no step and binds as a
     * placeholder. Example: 3 steps plus loader gives 4 items, and position 3 is the placeholder.
     */
    public boolean hasLoader;
    public List<CompositionStep> steps;

    /**
     * One listener instance shared by every thumbnail request of this adapter.
     */
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> outlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();

    public StepRecyclerViewAdapter(Context context, OnItemClickListener listener) {
        glide = Glide.with(context);
        appContext = context.getApplicationContext();
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // The ids come from getItemId, which returns the position itself.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        int count = steps == null ? 0 : steps.size();
        if (hasLoader) ++count;
        return count;
    }

    @Override
    public long getItemId(int position) {
        // An item that moves to another position gets the id of its new position.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_step;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        final boolean placeholder;
        TemplateModel template = Utils.isValidListIndex(steps, position)
                ? steps.get(position) : null;
        // A null template covers the loader slot and any index outside steps, including a null
        // steps list.
        placeholder = template == null;
        final boolean hidden = template != null //becomes a placeholder for hidden templates
                && template.flags.hidden;

        // Cancels the holder's previous load so a late result cannot land on this binding, and
        // drops any outline left on the reused view.
        glide.clear(vh.image);
        vh.image.setOutlineProvider(null);
        // Hidden steps get their own placeholder drawable; empty slots get the other one.
        if (placeholder || hidden) {
            vh.image.setImageResource(
                    hidden ? R.drawable.circle_hidden_template_placeholder : R.drawable.ic_add_text_copy);
            // A null listener makes the image unclickable and removes the click handler.
            vh.bindClickListener(null);
        } else {
            Uri uri = Utils.parseUriOrNull(template.getThumbnailUrl(appContext));
            // The circle transform runs before caching, and the RESOURCE strategy keeps that
            // transformed result on disk. Failed loads show the error drawable.
            glide .asBitmap().load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.circle_placeholder)
                    .error(R.drawable.circle_effect_preview_error)
                    .addListener(outlineSetter)
                    .into(vh.image);
            vh.bindClickListener(listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final ViewHolder vh = (ViewHolder) holder;
        super.onViewRecycled(vh);
        // Stops an in-flight load from writing into a view that may be bound to another position
        // next.
        glide.clear(vh.image);
        vh.image.setImageDrawable(null);
        vh.clickListener = null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ImageView image;
        public OnItemClickListener clickListener;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_step, parent, false));
            image = (ImageView) itemView;
        }

        /**
         * A non-null listener routes clicks through onClick with this holder; null turns clicking
         * off entirely.
         */
        public void bindClickListener(OnItemClickListener listener) {
            clickListener = listener;
            image.setClickable(listener != null);
            image.setOnClickListener(listener == null ? null : this);
        }

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // The check covers clicks that arrive after recycle has cleared the listener.
            if (clickListener != null)
            clickListener.onItemClick(this, v);
        }
    }
}
