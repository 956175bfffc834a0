/*
 * Binds a list of WAImage entries into square RecyclerView tiles and loads each entry's display
 * URI as a bitmap through Glide while a progress bar shows. onBindViewHolder resets the holder,
 * starts the load and routes the holder's click to internalClickListener. The load listener sets
 * the holder's failed flag, and that flag decides whether a tap reaches the outer clickListener or
 * calls refreshRange. onViewRecycled cancels the Glide request and resets the holder, so a reused
 * view keeps no stale load or listener.
 */
package com.velvador.photostudio.wastickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.controls.SquareImageView;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class SNDStickerAdapter
extends GroupAdapter
{
	/**
	 * Set once, from the simple class name, in the static block at the end of the class, and
	 * returned as the group title.
	 */
	public static final String tag;

	public interface OnBindedCallback
	{
		public void onBind(WAImage image);
	}

	public final LayoutInflater inflater;
	public final RequestManager glideManager;
	public List<WAImage> images;
	public OnItemClickListener clickListener;
	/**
	 * Shown while a remote image loads; its color is the theme's surface-variant color, or gray
	 * when the theme lacks that attribute.
	 */
	public final ColorDrawable placeholderDrawable;
	public OnBindedCallback bindedCallback;

	public SNDStickerAdapter(Context context, OnItemClickListener clickListener)
	{
		this.inflater = LayoutInflater.from(context);
		this.glideManager = Glide.with(context);
		this.clickListener = clickListener;
		this.placeholderDrawable = new ColorDrawable(MaterialColors.getColor(context, R.attr.colorSurfaceVariant, Color.GRAY));
		// Ids come from getItemId, which returns the position, so an id follows an item's place in
		// the list rather than the image itself.
		setHasStableIds(true);
	}

	@Override
	public String getTitle()
	{
		return tag;
	}

	@Override
	public int getItemCount()
	{
		return images != null ? images.size() : 0;
	}

	@Override
	public int getItemViewType(int pos)
	{
		return com.velvador.photostudiopro.R.layout.snd_sticker_item;
	}

	@Override
	public boolean isSelectable(int pos)
	{
		return true;
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public WAImage getItem(int pos)
	{
		// A position outside the list gives null, which onBindViewHolder treats as an empty tile
		// with no load and no click handling.
		return Utils.isValidListIndex(images, pos) ? images.get(pos) : null;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos)
	{
		final WAStickerHolder stickerHolder = (WAStickerHolder) holder;
		stickerHolder.reset();

		final WAImage image = getItem(pos);
		if(image != null)
		{
			if(bindedCallback != null)
				bindedCallback.onBind(image);

			// The selector foreground is drawn only when an outer listener exists; 0 removes any
			// foreground.
			stickerHolder.imageView.setSupportForegroundResource(clickListener != null ? com.velvador.photostudiopro.R.drawable.default_selector : 0);
			stickerHolder.failed = false;

			Uri uri = image.getDisplayUri();

			stickerHolder.progressBar.setVisibility(View.VISIBLE);

			// While UtilsCommon reports the scale type as locked, it is left alone; otherwise the
			// tile is center-cropped while loading and switched to CENTER if the load fails.
			if(!UtilsCommon.isScaleTypeLocked())
				stickerHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// The error drawable replaces a failed load, and the color placeholder is used only
			// for remote URIs. ALL caches both the source data and the decoded result on disk.
			glideManager.asBitmap()
				.load(uri)
				.error(com.velvador.photostudiopro.R.drawable.wa_stickers_placeholder)
				.placeholder(UtilsCommon.isRemoteUri(uri) ? placeholderDrawable : null)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy)
				.addListener(new RequestListener<Bitmap>()
				{
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
					{
						stickerHolder.progressBar.setVisibility(View.GONE);
						// Marks the tile so its next tap is handled as a retry instead of a
						// selection; returning false still lets Glide show the error drawable.
						stickerHolder.failed = true;

						if(!UtilsCommon.isScaleTypeLocked())
							stickerHolder.imageView.setScaleType(ImageView.ScaleType.CENTER);

						return false;
					}

					@Override
					public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
					{
						stickerHolder.progressBar.setVisibility(View.GONE);

						return false;
					}
				})
				.into(stickerHolder.imageView);

			stickerHolder.clickListener = internalClickListener;
		}
	}

	public final OnItemClickListener internalClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(RecyclerView.ViewHolder holder, View sourceView)
		{
			// A tap on a tile whose load failed is not forwarded; refreshRange is called with
			// NO_POSITION for both bounds instead.
			if(((WAStickerHolder) holder).failed)
			{
				//reset
				refreshRange(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
			}
			else
			{
				if(clickListener != null)
					clickListener.onItemClick(holder, sourceView);
			}
		}
	};

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new WAStickerHolder(inflater, parent);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		WAStickerHolder stickerHolder = (WAStickerHolder) holder;
		super.onViewRecycled(stickerHolder);
		// Cancels any load still in flight, so its result cannot land in the view once the view
		// shows another item.
		glideManager.clear(stickerHolder.imageView);
		stickerHolder.reset();
	}

	/**
	 * Holds the image and progress views found by the framework ids icon and progress, and passes
	 * item taps to whichever listener the adapter set last.
	 */
	public static class WAStickerHolder
		extends RecyclerView.ViewHolder
		implements RecycledView, View.OnClickListener
	{
		public final SquareImageView imageView;
		public final ProgressBar progressBar;

		public OnItemClickListener clickListener;
		public boolean failed = false;

		public WAStickerHolder(LayoutInflater inflater, ViewGroup parent)
		{
			super(inflater.inflate(com.velvador.photostudiopro.R.layout.snd_sticker_item, parent, false));
			imageView = itemView.findViewById(android.R.id.icon);
			progressBar = itemView.findViewById(android.R.id.progress);
			itemView.setOnClickListener(this);
		}

		public void reset()
		{
			clickListener = null;
			failed = false;
		}

		@Override
		public void onClick(View v)
		{
			OnItemClickListener clickListener = this.clickListener;
			if(clickListener != null)
				clickListener.onItemClick(this, v);
		}
	}

	static
	{
		tag = UtilsCommon.getTag(SNDStickerAdapter.class.getSimpleName());
	}
}
