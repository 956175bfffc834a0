/*
 * Base for rows of share targets that use one item layout, one Glide manager and one click
 * listener. computeItemWidth gives each item's width; applyItemLayout sets it on bind and
 * onViewRecycled resets it to WRAP_CONTENT. Subclasses supply count, items and binding and call
 * applyItemLayout from their bind. The holder drops any click that comes within a second of the
 * last accepted click on any share holder.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;

public abstract class ShareBaseAdapter extends GroupAdapter {
    public final RequestManager glide;
    public Context context;
    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Pixel width computed once at construction from the display metrics.
     */
    public final int itemWidth;

    public ShareBaseAdapter(Context context, OnItemClickListener clickListener) {
        glide = Glide.with(context);
        this.context = context;
        //-------------------------------------------------------------------------
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        //-------------------------------------------------------------------------
        this.itemWidth = computeItemWidth(context);
    }

    /**
     * Example: window 1000 px and minimum 200 gives 5.0 items; floor is 5 and the leftover 0 is at
     * most 0.3, so 4 remain; 1000 / 4.6 gives 217. With minimum 180 the ratio is 5.56, the
     * leftover 0.56 keeps 5, and 1000 / 5.6 gives 178.
     */
    public static int computeItemWidth(Context context) {
        Resources res = context.getResources();
        int windowWidth = res.getDisplayMetrics().widthPixels -
                res.getDimensionPixelOffset(R.dimen.share_list_padding_horizontal);
        float itemWidth = res.getDimensionPixelOffset(R.dimen.share_list_min_width);
        float itemCount = windowWidth / itemWidth;
        int countItems = (int) Math.floor(itemCount);
        // When the leftover fraction is 0.3 or less, one whole item is dropped from the count.
        if (itemCount - countItems <= 0.3) {
            countItems--;
        }
        float itemWidthCoeff = countItems;
        // split the width among the whole items plus 0.6 of one more
        itemWidthCoeff += 0.6f;
        return (int) (windowWidth / itemWidthCoeff);
    }

    @Override
    public Object getItem(int position) {
        // The base returns null; subclasses return their own items.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.share_item;
    }

    @Override
    public boolean isSelectable(int i) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareItemViewHolder(inflater, parent);
    }

    @CallSuper
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;
        super.onViewRecycled(h);
        //-------------------------------------------------------------------------
        ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            h.itemView.setLayoutParams(lp);
        }
        //-------------------------------------------------------------------------
        h.clickListener = null;
    }

    public void applyItemLayout(ShareItemViewHolder h, int position) {
        ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = itemWidth;
            h.itemView.setLayoutParams(lp);
        }
        //-------------------------------------------------------------------------
        h.clickListener = clickListener;
    }

    public static class ShareItemViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements RecycledView,
            View.OnClickListener {
        /**
         * Static, so the one-second window is shared by every share holder in the process.
         */
        public static volatile long lastClickTime;
        public OnItemClickListener clickListener;
        public ImageView iconView;
        public TextView labelView;
        //-----------------------------------------------------------------------------
        public ShareItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.share_item, parent, false));
            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            labelView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }
        //-----------------------------------------------------------------------------

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // ignore clicks that come within a second of the previous one
            long newClickTime = System.currentTimeMillis();
            // E.g. last accepted click at 5000 ms and a new one at 5800 is ignored, and
            // lastClickTime stays 5000; a click at 6000 goes through.
            if (newClickTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = newClickTime;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
