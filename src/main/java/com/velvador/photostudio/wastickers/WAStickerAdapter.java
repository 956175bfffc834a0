/*
 * Shows a grid of sticker images, each with an optional check mark, and reports item clicks to a
 * shared listener. The owner assigns items and checkedItems directly and then asks for a refresh.
 * Binding loads each image through Glide, and recycling cancels that load and drops the holder's
 * listener. The check overlay appears only while checkedItems is non-null and tracks whether each
 * item is in that collection.
 */
package com.velvador.photostudio.wastickers;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collection;
import java.util.List;

public class WAStickerAdapter extends GroupAdapter {
	/**
	 * Returned as this group's title, so every instance reports the same class-derived tag.
	 */
	public static final String adapterTag = UtilsCommon.getTag(WAStickerAdapter.class.getSimpleName());
	public final LayoutInflater inflater;
	public final RequestManager glideManager;
	public final OnItemClickListener clickListener;
	@Nullable
	public Collection<WAImage> checkedItems;
	@Nullable
	public List<WAImage> items;

	public WAStickerAdapter(Context context, OnItemClickListener clickListener) {
		inflater = LayoutInflater.from(context);
		this.glideManager = Glide.with(context);
		this.clickListener = clickListener;
		// Ids are plain positions (see getItemId), so they are not declared stable.
		this.setHasStableIds(false);
	}

	@Override
	public String getTitle() {
		return adapterTag;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be attached before any items are
		// assigned.
		return items != null ? items.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The adapter has a single view type, and the layout resource id is used as its value.
		return R.layout.wa_sticker_item;
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	@Nullable
	@Override
	public WAImage getItem(int position) {
		// An out-of-range position or a null list gives null rather than throwing, and
		// onBindViewHolder handles that case.
		return Utils.isValidListIndex(items, position) ? items.get(position) : null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		WAStickerHolder stickerHolder = (WAStickerHolder) holder;
		final WAImage item = getItem(position);
		// With no item there is nothing to load, so any earlier request on the view is cleared and
		// the stale image is not left showing.
		if (item == null) {
			glideManager.clear(stickerHolder.iconView);
		} else {
			Uri uri = item.getDisplayUri();
			// Loads as a bitmap and caches on disk with DiskCacheStrategy.ALL; a failed load shows
			// the no_photo_themed drawable instead.
			glideManager.asBitmap().load(uri)
					.error(R.drawable.no_photo_themed)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
					.into(stickerHolder.iconView);

			// A null checkedItems turns selection display off entirely, while an empty collection
			// shows every item as unchecked.
			stickerHolder.checkView.setVisibility(checkedItems == null ? View.GONE : View.VISIBLE);
			if (checkedItems != null) {
				boolean isChecked = checkedItems.contains(item);
				stickerHolder.checkView.setBackgroundResource(
						isChecked ? R.drawable.wa_stick_checked : R.drawable.wa_stick_unchecked);
				// An unchecked item gets resource 0, so only its background indicates the state.
				stickerHolder.checkView.setImageResource(isChecked ? R.drawable.wa_ic_selected : 0);
			}
			// Set on each bind because onViewRecycled clears it.
			stickerHolder.clickListener = clickListener;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new WAStickerHolder(inflater, parent);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		WAStickerHolder stickerHolder = (WAStickerHolder) holder;
		super.onViewRecycled(stickerHolder);
		// Cancelling the Glide request keeps a load still in flight from landing in a view that
		// has been reused for another position.
		glideManager.clear(stickerHolder.iconView);
		stickerHolder.clickListener = null;
	}

	/**
	 * Each click goes to whichever listener was attached at bind time, and the holder itself is
	 * passed so the receiver can resolve its position.
	 */
	public static class WAStickerHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

		@Nullable
		public OnItemClickListener clickListener;
		public final ImageView iconView;
		public final ImageView checkView;

		public WAStickerHolder(LayoutInflater componentInflater, ViewGroup parent) {
			super(componentInflater.inflate(R.layout.wa_sticker_item, parent, false));
			iconView = itemView.findViewById(android.R.id.icon);
			checkView = itemView.findViewById(android.R.id.checkbox);
			itemView.setOnClickListener(this);
		}

		@Override
		public void recycle() {
			this.clickListener = null;
		}

		@Override
		public void onClick(View v) {
			// The listener is null between recycling and the next bind, so a click in that window
			// is ignored.
			if (clickListener != null) {
				clickListener.onItemClick(this, v);
			}
		}
	}
}
