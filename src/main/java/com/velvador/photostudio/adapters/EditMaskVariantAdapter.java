/*
 * Shows a list of EditableMask entries as circular image thumbnails inside a GroupAdapter. Each
 * bound item loads the mask's cached crop image, or its source image when there is no cached one,
 * through Glide with a circle transform. The selected item is drawn 15% larger. Selection is kept
 * as a local position in selectedItemId, and setSelectedPosition passes the old and new positions
 * to refreshItem so that both rows are bound again. Recycling clears the image request, resets the
 * scale and drops the click listener.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.viewholders.ConstructorVariantViewHolder;
import com.velvador.photostudio.controls.ForegroundImageView;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class EditMaskVariantAdapter extends GroupAdapter
{
	public static final String TAG = UtilsCommon.getTag(EditMaskVariantAdapter.class.getSimpleName());

	/**
	 * A single listener instance is attached to every image request this adapter starts.
	 */
	public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> ovalOutlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();

	public final RequestManager glide;
	public final Context appContext;
	public final LayoutInflater inflater;

	public List<EditableMask> items;
	public final OnItemClickListener itemClickListener;

	/**
	 * Holds a local position, not a list item's own id; -1 means nothing is selected. It can be
	 * compared with positions because getItemId returns the position itself.
	 */
	public long selectedItemId = -1;


	//region Init

	public EditMaskVariantAdapter(Context context, List<EditableMask> items, OnItemClickListener itemClickListener)
	{
		glide = Glide.with(context);
		appContext = context.getApplicationContext();
		inflater = LayoutInflater.from(context);

		this.items = items;
		this.itemClickListener = itemClickListener;

		setHasStableIds(true);
	}

	@Override
	public void setSelectedPosition(int selectedPosition)
	{
		// Selecting the position that is already selected does nothing, so selecting 3 twice
		// refreshes no rows the second time.
		if(selectedItemId == selectedPosition) return;
		int oldPosition = (int) selectedItemId;
		selectedItemId = selectedPosition;

		// A position of -1 is skipped. Passing -1 clears the selection and refreshes only the row
		// that was selected before.
		if(oldPosition >= 0) refreshItem(oldPosition);
		if(selectedPosition >= 0) refreshItem(selectedPosition);
	}

	//endregion


	//region GroupAdapter Impl

	@Override
	public String getTitle()
	{
		return TAG;
	}

	@Override
	public Object getItem(int localPosition)
	{
		// A position outside the list makes List.get throw rather than return null; null is
		// returned only when the list itself is null.
		return items == null ? null : items.get(localPosition);
	}

	@Override
	public int getItemCount()
	{
		return UtilsCommon.isEmpty(items) ? 0 : items.size();
	}

	@Override
	public long getItemId(int localPosition)
	{
		// The id is the position, so the id follows the position rather than the mask when items
		// move.
		return localPosition;
	}

	@Override
	public int getItemViewType(int localPosition)
	{
		return R.layout.item_constructor_variant;
	}

	@Override
	public boolean isSelectable(int localPosition)
	{
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
		return new ConstructorVariantViewHolder(inflater, parent);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int localPosition)
	{
		final ConstructorVariantViewHolder holder = (ConstructorVariantViewHolder)vh;
		final EditableMask mask = items == null ? null : items.get(localPosition);

		if(mask != null)
		{
			CropNRotateModel model = mask.mCropNRotateModel;
			// A cached URI wins whenever it is non-empty; otherwise the original source URI is
			// loaded.
			Uri uri = UtilsCommon.isEmptyUri(model.uriPair.cache) ? model.uriPair.source.uri : model.uriPair.cache;

			final ForegroundImageView view = holder.imageView;

			// The outline provider and any earlier Glide request are cleared first, so an image
			// still loading for this reused view cannot land on it later.
			view.setOutlineProvider(null);
			glide.clear(view);
			glide.asBitmap().load(uri)
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.transform(new CircleTransform())
					.placeholder(R.drawable.circle_placeholder)
					.addListener(ovalOutlineSetter)
					.into(view);

			// The background, foreground and any running animation may be left over from an
			// earlier bind of this holder, so they are reset on every bind.
			view.setBackgroundResource(0);
			view.setSupportForeground(ContextCompat.getDrawable(appContext, R.drawable.circle_selector));
			view.clearAnimation();

			// For example, with selectedItemId 2, the item at position 2 is drawn at 1.15 times
			// its size and every other item at 1.
			float scale = localPosition == selectedItemId ? 1.15f : 1f;
			view.setScaleX(scale);
			view.setScaleY(scale);

			holder.listener = itemClickListener;
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder vh)
	{
		final ConstructorVariantViewHolder holder = (ConstructorVariantViewHolder)vh;
		super.onViewRecycled(holder);

		// The image request and the scale are undone here so that a recycled holder starts
		// unscaled and free of the old load.
		glide.clear(holder.imageView);
		holder.imageView.setScaleX(1f);
		holder.imageView.setScaleY(1f);
		holder.listener = null;
	}

	//endregion
}
