/*
 * Shows each result variant of one processing step as a square image tile, outlining the tiles
 * whose positions appear in the step's checked list. A null step gives zero items. Binding picks
 * the foreground drawable, starts a Glide bitmap load into the tile and gives the holder the
 * long-unpress listener. Recycling cancels that load and drops the listener. The holder routes
 * taps, long presses and the end of a press (up, cancel or outside) to that listener.
 */
package com.velvador.photostudio.adapters.groups;

import Jama.util.Maths;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.velvador.photo.opeapi.retrofit.ResultVariant;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.controls.SquareImageView;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;
import androidx.core.content.ContextCompat;

public class ProcessingVariantAdapter extends GroupAdapter {

    /**
     * TAG is also the group title that getTitle returns.
     */
    public static final String TAG = UtilsCommon.makeTag(ProcessingVariantAdapter.class.getSimpleName());
    //-----------------------------------------------------------------------------
    public final RequestManager glide;
    public final LayoutInflater inflater;
    public final OnItemClickListener.OnItemLongUnpressedListener longClickListener;
    //-----------------------------------------------------------------------------
    @Nullable
    public ResultVariant.Step step;
    //-----------------------------------------------------------------------------

    public ProcessingVariantAdapter(Context context,
                                    @Nullable ResultVariant.Step step,
                                    OnItemClickListener.OnItemLongUnpressedListener longClickListener) {
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
        //-------------------------------------------------------------------------
        this.longClickListener = longClickListener;
        //-----------------------------------------------------------------------------
        this.step = step;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // With no step there are no tiles at all.
        return step == null? 0 : step.resultVariants.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type; onCreateViewHolder ignores it and builds a
        // Holder for any type.
        return R.layout.processing_variant_item;
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Nullable
    @Override
    public ResultVariant getItem(int position) {
        // Gives null for a missing step or an out-of-range index, e.g. position 3 with two
        // variants; onBindViewHolder passes that null to loadVariantImage, which then leaves the
        // tile empty.
        return step != null && Utils.isValidListIndex(step.resultVariants, position)
                ? step.resultVariants.get(position)
                : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder h = (Holder) holder;
        ResultVariant v = getItem(position);
        // Index of this position in step.checked, or -1 when absent or when there is no step; only
        // the sign is used, and any index of 0 or more picks the selected outline.
        int checkIndex = step != null ? step.checked.indexOf(position) : -1;
        Drawable foreground = ContextCompat.getDrawable(inflater.getContext(), checkIndex < 0
                ? R.drawable.default_selector : R.drawable.postprocessing_effect_list_item_selected);

        // Set on every bind because a reused holder can still show the previous tile's selection
        // state.
        h.frame.setForeground(foreground);
        loadVariantImage(v, h.image);
        // Attached on bind and removed on recycle, so a recycled holder reports nothing to the
        // listener.
        h.listener = longClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater, parent);
    }

    @CallSuper
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        Holder h = (Holder) holder;
        super.onViewRecycled(h);
        // Cancels any load still in flight so it cannot land in this view after the view is reused
        // for another position.
        glide.clear(h.image);
        //-------------------------------------------------------------------------
        h.listener = null;
    }

    public void loadVariantImage(ResultVariant variantItem, ImageView imageView) {
        // Cleared before the null check, so even a missing variant wipes the bitmap left from an
        // earlier bind.
        glide.clear(imageView);

        if (variantItem == null) {
            return;
        }
        Uri variantItemUri = Uri.parse(variantItem.url);

        // Bitmap load with a gray placeholder, downsampled to fit inside a 512-pixel size with no
        // Glide transformation applied; a failed load shows no_photo_themed, and the GlideUtils
        // listener is attached to the request.
        glide.asBitmap()
                .load(variantItemUri)
                .placeholder(R.color.gray_background)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .dontTransform()
                .override(512)
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
                .into(imageView);
    }

    /**
     * Registers itself as click, long-click and touch listener on the root view, and forwards each
     * event only while a listener is set.
     */
    public static class Holder extends RecyclerView.ViewHolder implements RecycledView,
            View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public final FrameLayout frame;
        public final SquareImageView image;
        public OnItemClickListener.OnItemLongUnpressedListener listener;

        public Holder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.processing_variant_item, parent, false));
            // The root of processing_variant_item is cast to FrameLayout and its icon child to
            // SquareImageView; either cast throws if the layout holds other view types.
            frame = (FrameLayout) itemView;
            image = (SquareImageView) itemView.findViewById(android.R.id.icon);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
        }

        @Override
        public void recycle() {
            listener = null;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(this, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true when a listener is present consumes the long press, so Android does
            // not also deliver onClick when the finger lifts; without a listener it returns false.
            boolean result = false;

            if (listener != null) {
                listener.onItemLongClick(this, v);
                result = true;
            }
            return result;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every ending of a press reaches the listener, after a plain tap as well as after a
            // long press.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // the press has ended, tell the listener
                    if (listener != null) {
                        listener.onItemLongUnpressed(this, v);
                    }
                    break;
            }
            // Returning false lets the view go on handling the touch, so click and long click
            // still fire.
            return false;
        }
    }
}
