/*
 * A fixed array of tabs, each shown with a localized title and, when some are new, a count of new
 * effects for the current list type and face flags. Binding also refreshes a tab's checked state
 * from the inherited selectedPosition when the selection flag is dirty. Clicks go from the holder
 * to clickListener, which is attached on bind and cleared on recycle.
 */
package com.velvador.photostudio.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.SelectableAdapter;
import com.velvador.photostudio.controls.statedview.StatedTextView;
import com.velvador.photostudio.models.config.EffectListProps;
import com.velvador.photostudio.models.config.Localized;
import com.velvador.photostudio.models.config.PostprocessingTab;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;
import android.text.Html;

public class PostprocessingTabGroup extends GroupAdapter {
    public static final String logTag = UtilsCommon.getTag(PostprocessingTabGroup.class.getSimpleName());

    public final Context context;
    public final OnItemClickListener clickListener;
    /**
     * Kept by reference; its length is the item count for the group's lifetime.
     */
    public final PostprocessingTab[] tabs;
    public final LayoutInflater inflater;
    /**
     * Bit flags: the value 2 adds the V3 new-faces count and the value 1 adds the V4 count to
     * every tab's badge.
     */
    public final int faceFlags;
    /**
     * Passed through to getEffectListProps to choose which per-tab counters to read.
     */
    public final int listType;

    public PostprocessingTabGroup(
            final Context context,
            final PostprocessingTab[] tabs,
            final OnItemClickListener clickListener,
            final int listType,
            final int faceFlags
    ) {
        this.context = context;
        this.tabs = tabs;
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
        this.faceFlags = faceFlags;
        this.listType = listType;
        setHasStableIds(true);
    }

    @Override
    public String getTitle() {
        return logTag;
    }

    @Override
    public int getItemCount() {
        return tabs.length;
    }

    @Override
    public long getItemId(int position) {
        final PostprocessingTab tab = getItem(position);
        // Tabs without a legacyId get NO_ID instead of a hash of an empty string.
        return tab != null && !TextUtils.isEmpty(tab.legacyId) ? tab.legacyId.hashCode() : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.postprocessing_tab_item;
    }

    @Override
    public boolean isSelectable(int position) {
        return position < tabs.length && position >= 0;
    }

    @Nullable
    @Override
    public PostprocessingTab getItem(int position) {
        return isSelectable(position) ? tabs[position] : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemHolder h = (ItemHolder) holder;
        if (!isSelectable(position)) {
            return;
        }
        final PostprocessingTab item = getItem(position);
        // listProps is read without a null check below, so this call must return an instance even
        // when item is null.
        final EffectListProps listProps = PostprocessingTab.getEffectListProps(item, listType);
        final Localized localizedTitle = item != null ? item.title : null;
        final boolean hasTitle = localizedTitle != null;
        // The localized value is cast to String, so getLocalized must return a String here.
        final CharSequence title = hasTitle ? (String) localizedTitle.getLocalized(context) : null;
        // Worked example: with new-no-faces 2, V3 3 and V4 1, faceFlags 3 gives 2+3+1=6, faceFlags
        // 2 gives 5, and faceFlags 0 gives 2.
        int newFacesCount = listProps.newNoFacesCount;
        if ((faceFlags & 2) != 0) {
            newFacesCount += listProps.newV3FacesCount;
        }
        if ((faceFlags & 1) != 0) {
            newFacesCount += listProps.newV4FacesCount;
        }
        final boolean hasNewFaces = newFacesCount > 0;
        // When the title is non-empty and the count is positive, a green "+count" is appended. For
        // example, "Faces" with count 6 becomes "Faces&nbsp<font color='#71b511'>+6</font>".
        // Otherwise the plain title, or null, is shown.
        h.title.setText(!TextUtils.isEmpty(title) && hasNewFaces ?
                Html.fromHtml(title + "&nbsp<font color='#71b511'>+" + newFacesCount + "</font>") : title
        );
        final TextView subtitle = h.subtitle;
        if (item != null && listProps.proOnly) {
        }
        // INVISIBLE rather than GONE, so the subtitle still takes its space and every tab keeps
        // the same height.
        subtitle.setVisibility(View.INVISIBLE);
        // The checked state is refreshed only while the inherited selection flag is dirty;
        // otherwise the holder keeps its current checked look.
        if (selectionDirty) {
            SelectableAdapter.updateHolderChecked(h, position == selectedPosition);
        }
        // Set on bind and cleared in recycle, so clicks on a recycled holder are ignored.
        h.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    /**
     * Static, because it needs nothing from the group; the listener comes from onBindViewHolder.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener, GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedTextView title;
        public final TextView subtitle;
        public OnItemClickListener clickListener;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.postprocessing_tab_item, parent, false));
            final View itemView = this.itemView;
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
            // The holder itself is the click handler, so each click is forwarded to whichever
            // listener was last bound.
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

        @Override
        public void setChecked(boolean checked) {
            title.setChecked(checked);
        }
    }
}
