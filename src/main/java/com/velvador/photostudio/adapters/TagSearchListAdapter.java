/*
 * Lists tag search results, each row showing "#term" and a pluralized count of its results. tags
 * starts as an empty list and is replaced by the caller. getItemCount reads its size directly, so
 * the field must not be set to null. Clicks go through the holder to the listener, which is bound
 * in onBindViewHolder and cleared on recycle.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class TagSearchListAdapter extends RecyclerView.Adapter {
    static {
        UtilsCommon.makeTag(TagSearchListAdapter.class.getSimpleName());
    }

    public List<CompositionAPI.Tag> tags = Collections.emptyList();

    public final OnItemClickListener clickListener;
    public final LayoutInflater inflater;
    public final Context context;

    public TagSearchListAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = listener;
    }

    /**
     * Returns null for an index outside tags.
     */
    public CompositionAPI.Tag getTag(int position) {
        return Utils.isValidListIndex(tags, position)
                ? tags.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_search_tag;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder) holder;
        final CompositionAPI.Tag tag = getTag(position);
        // A tag with term "sunset" shows "#sunset".
        vh.tagName.setText(new StringBuilder("#").append(tag.term).toString());
        // amountResults is used twice: once to pick the plural form and once as the formatted
        // number, so 1 uses the singular form and 5 the plural.
        vh.countView.setText(context.getResources().getQuantityString(
                R.plurals.mixes_composition, tag.amountResults, tag.amountResults));
        vh.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final ViewHolder vh = (ViewHolder) holder;
        super.onViewRecycled(vh);
        // Dropping the listener means a late click on a recycled row reports nothing.
        vh.clickListener = null;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final TextView countView;
        public final TextView tagName;
        public OnItemClickListener clickListener;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_search_tag, parent, false));
            tagName = itemView.findViewById(R.id.tag_name);
            countView = itemView.findViewById(R.id.compositions_count);
            // The handler sits on the whole row, so a tap anywhere in it counts.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // The listener receives the row view itself, not an inner child.
            if (clickListener != null)
            clickListener.onItemClick(this, itemView);
        }
    }
}
