/*
 * Shows an optional header text above a tab feed, full width in a staggered grid. The group has
 * one cell only while headerOptions and its text are both set. Binding reads the same field to
 * fill the title through LocalizedString. Because headerOptions is a plain public field, assigning
 * it changes getItemCount, but RecyclerView learns of that only through a notify call.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class TabFeedHeaderAdapter extends SingleGroupAdapter {

    public static final String tag = UtilsCommon.getTag(TabFeedHeaderAdapter.class.getSimpleName());


    public final Context context;
    public final LayoutInflater inflater;

    /**
     * When this is null, or its text is null, the header is hidden.
     */
    public Content.Screen.HeaderOptions headerOptions;


    public TabFeedHeaderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public String getTitle() {
        return tag;
    }


    @Override
    public int getItemCount() {
        return (headerOptions != null && headerOptions.text != null) ? 1 : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // The layout resource id is used as the view type, and every position gets this same type.
        return R.layout.tab_feed_header;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ItemHolder holder = (ItemHolder) vh;

        // In a staggered grid the header spans all columns. With other layout managers the layout
        // params are left as they are.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams())
                .setFullSpan(true);
        }

        holder.titleView.setText(
            LocalizedString.getLocalized(
                context, headerOptions != null ? headerOptions.text : null
            )
        );
    }


    public static class ItemHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.tab_feed_header, parent, false));

            // The header layout must contain a TextView with the platform id text1.
            titleView = itemView.findViewById(android.R.id.text1);
        }
    }
}
