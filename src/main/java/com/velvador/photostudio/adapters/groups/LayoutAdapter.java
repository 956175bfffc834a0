/*
 * Single-item adapter that inflates one layout resource and shows it when visible is true, with 1
 * item, or hides it when false, with 0 items. containerId picks the child that takes clicks; when
 * it is null the whole item does. setVisible must not change the count while the RecyclerView in
 * rv is computing layout, so in that case it posts the change. A newer call cancels an older
 * posted one, so the last call wins.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

public class LayoutAdapter extends SingleGroupAdapter<LayoutAdapter.LayoutAdapterHolder> {
    public static final String tag = UtilsCommon.makeTag(LayoutAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    /**
     * Null means clicks attach to the item root.
     */
    public final Integer containerId;
    public boolean visible;
    public int layoutRes;
    /**
     * The deferred visibility change, if one is posted and not yet run or cancelled.
     */
    public Runnable pendingUpdate;

    public LayoutAdapter(Context context, int layoutRes, OnItemClickListener listener) {
        // Shorter constructors default to visible and no container.
        this(context, layoutRes, true, null, listener);
    }

    public LayoutAdapter(Context context, int layoutRes, Integer containerId, OnItemClickListener listener) {
        this(context, layoutRes, true, containerId, listener);
    }

    public LayoutAdapter(Context context, int layout, boolean visible, Integer containerId,
                   OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layout;
        this.containerId = containerId;
        this.visible = visible;
        clickListener = listener;
    }

    @Override
    public String getTitle() {
        return tag;
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource itself, so onCreateViewHolder can inflate layoutRes
        // for it.
        return layoutRes;
    }

    @Override
    public void onBindViewHolder(LayoutAdapterHolder holder, int position) {
        // The container id must exist in the layout, since a click handler is set on the view
        // found for it.
        final View contentView = containerId == null
                ? holder.itemView : holder.itemView.findViewById(containerId);
        final OnItemClickListener listener = clickListener;
        holder.contentView = contentView;
        // The holder handles the click and forwards it; with no listener the view loses its
        // handler.
        contentView.setOnClickListener(listener == null ? null : holder);
        holder.clickListener = listener;
    }

    @Override
    public LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayoutAdapterHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onViewRecycled(LayoutAdapterHolder holder) {
        super.onViewRecycled(holder);
        // Clears the holder's listener and removes the handler from the content view that was
        // bound.
        holder.recycle();
    }

    public void setVisible(final boolean visible) {
        final RecyclerView rv = this.rv;
        // Cancels an earlier deferred change. Example: visible is true, setVisible(false) is
        // posted during layout, and then setVisible(true) arrives. The post is removed, the states
        // already match, and nothing changes.
        if (pendingUpdate != null) {
            if (rv != null) rv.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }
        if (this.visible != visible) {
            // Changing the item count during a layout pass is not allowed, so defer it
            if (rv != null && rv.isComputingLayout()) {
                rv.post(pendingUpdate = new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if no later call has replaced or cancelled this runnable.
                        if (pendingUpdate == this) {
                            setVisible(visible);
                            pendingUpdate = null;
                        }
                    }
                });
            } else {
                // Captures the old count before changing it, so refreshFrom can choose a path.
                // Showing goes from 0 to 1 and inserts the item; hiding goes from 1 to 0 and
                // refreshes fully.
                final int oldItemCount = this.visible ? 1 : 0;
                this.visible = visible;
                refreshFrom(oldItemCount);
            }
        }
    }

    public static class LayoutAdapterHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public OnItemClickListener clickListener;
        public View contentView;

        public LayoutAdapterHolder(View view) {
            super(view);
        }

        @Override
        public void recycle() {
            clickListener = null;
            if (contentView != null)
            contentView.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
            clickListener.onItemClick(this, v);
        }
    }
}
