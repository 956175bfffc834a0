/*
 * Single header row above a list of reposts that names the original author. The row exists only
 * while user is set and valid, so setting or clearing user decides whether the header shows. It
 * spans every column of a staggered grid, and its text is an HTML-formatted string resource filled
 * with the user's short print name.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;
import android.text.Html;

public class RepostHeaderAdapter extends SingleGroupAdapter {
    public static final String TAG = UtilsCommon.makeTag(RepostHeaderAdapter.class.getSimpleName());
    // ------------------------------------------------------------------------------
    public final LayoutInflater inflater;
    // ------------------------------------------------------------------------------
    public final Context context;
    // ------------------------------------------------------------------------------
    public CompositionAPI.User user;

    // ------------------------------------------------------------------------------
    public RepostHeaderAdapter(Context context, @SuppressWarnings("unused") OnItemClickListener clickListener) {
        //-------------------------------------------------------------------------
        this.context = context;
        // The click listener parameter is not stored.
        inflater = LayoutInflater.from(context);
    }

    // ------------------------------------------------------------------------------
    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // The count is 0 or 1, so this adapter adds at most one row.
        return user != null && user.isValid() ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type.
        return R.layout.repost_header;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;

        // In a StaggeredGridLayoutManager the header is made full-span so it fills the whole row
        // instead of one column; params of other layout managers are left unchanged.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams lm = (StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams();
            lm.setFullSpan(true);
        }

        // The resource is formatted with the name and then parsed as HTML, so markup in the
        // resource renders as styled text.
        h.textView.setText(Html.fromHtml(context.getString(R.string.mixes_reposts_orig_auhtor,
                user != null ? user.getShortPrintName() : null)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemHolder h = (ItemHolder) holder;
        super.onViewRecycled(h);
    }


    // ------------------------------------------------------------------------------
    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

        public final TextView textView;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.repost_header, parent, false));
            textView = (TextView) itemView.findViewById(android.R.id.text1);
            //-------------------------------------------------------------------------
            textView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void recycle() {
        }
    }
    // ------------------------------------------------------------------------------
}
