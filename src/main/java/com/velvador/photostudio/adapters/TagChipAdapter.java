/*
 * Supplies hashtag chips as one section of a grouped list, built on GroupAdapter. Each tag shows
 * as "#term". The shared moreTag instance shows as an icon-only chip. getItem returns null for
 * positions outside the list, and onBindViewHolder then leaves the holder as it was. Each holder
 * sets its click handler once when it is created. It forwards clicks only while a listener is
 * bound, and a listener is bound only between bind and recycle.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class TagChipAdapter extends GroupAdapter {
    public static final String tag = UtilsCommon.makeTag(TagChipAdapter.class.getSimpleName());
    /**
     * Sentinel matched by identity, so only this exact instance placed in tags renders as the
     * "more" chip. Another Tag with equal fields shows as a normal chip.
     */
    public static final CompositionAPI.Tag moreTag = new CompositionAPI.Tag();
    public List<CompositionAPI.Tag> tags;

    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;

    public TagChipAdapter(Context context, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        clickListener = listener;
        setHasStableIds(true);
    }

    @Override
    public String getTitle() {
        return tag;
    }

    @Override
    public int getItemCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a reordered tag takes the id of its new slot.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.tag_feed_chip_light;
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public CompositionAPI.Tag getItem(int position) {
        return Utils.isValidListIndex(tags, position)
                ? tags.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TagHolder vh = (TagHolder) holder;
        final CompositionAPI.Tag tag = getItem(position);
        // For a null tag the holder keeps its previous text and no listener is attached.
        if (tag != null) {
            if (tag == moreTag) {
                // The icon is placed on the left and the text is emptied, so the chip shows only
                // the icon.
                vh.textView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_more_tags, 0, 0, 0);
                vh.textView.setText("");
            } else {
                // Clears the icon, since the reused holder may last have shown moreTag.
                vh.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // For a term "cats" the chip reads "#cats".
                vh.textView.setText(new StringBuilder("#").append(tag.term).toString());
            }
            vh.clickListener = clickListener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        final TagHolder vh = (TagHolder) holder;
        super.onViewRecycled(vh);
        // Removes any "more" icon so the next binding starts without one.
        vh.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vh.clickListener = null;
    }

    public static class TagHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final TextView textView;
        public OnItemClickListener clickListener;
        public TagHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.tag_feed_chip_light, parent, false));
            textView = (TextView) itemView;
            // The handler is attached once; onClick ignores clicks while clickListener is null.
            itemView.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
