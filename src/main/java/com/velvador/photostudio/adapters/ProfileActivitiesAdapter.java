/*
 * Shows a user's activity feed in a RecyclerView, one row per like, comment or repost, with the
 * acting user's round avatar and a thumbnail of the related result image. The caller assigns the
 * items list directly; the count, item lookup and stable ids all read it, and a null list shows as
 * empty. onBindViewHolder builds the row text, starts both image loads and sets the row's click
 * listener. onViewRecycled cancels the loads and drops the listener, so a reused row keeps nothing
 * from its earlier item.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class ProfileActivitiesAdapter extends GroupAdapter {

	/**
	 * Returned by getTitle as this adapter's title.
	 */
	public static final String TAG;

	static {
		TAG = UtilsCommon.getTag(ProfileActivitiesAdapter.class.getSimpleName());
	}


	public final OnItemClickListener itemClickListener;
	/**
	 * Read at each bind and passed to the hashtag helper made there, so a change only reaches rows
	 * bound afterwards.
	 */
	public HashTagHelper.OnClickListener linkClickListener;
	public final RequestManager glide;
	/**
	 * Applied in order to each avatar, center-crop first and then the circle shape; one array is
	 * shared by every avatar load.
	 */
	public final Transformation[] transformations;
	/**
	 * Set by the caller; a null list counts as empty in getItemCount and getItem.
	 */
	public List<CompositionAPI.UserActivity> items;
	public final LayoutInflater inflater;
	public final Context context;

	public ProfileActivitiesAdapter
			(Context context, OnItemClickListener itemClickListener)
	{
		glide = Glide.with(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.transformations = new Transformation[] { new CenterCrop(), new CircleTransform() };
		this.itemClickListener  = itemClickListener;
		// Stable ids come from getItemId, which uses the activity id and falls back to the
		// position only where getItem finds no item.
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public CompositionAPI.UserActivity getItem(int pos) {
		return Utils.isValidListIndex(items, pos) ? items.get(pos) : null;
	}

	@Override
	public long getItemId(int position) {
		CompositionAPI.UserActivity item = getItem(position);
		return item != null ? item.id : position;
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	@Override
	public String getTitle() {
		return TAG;
	}

	@Override
	public int getItemViewType(int position) {
		// The layout id serves as the view type; there is only one type, so onCreateViewHolder
		// ignores viewType.
		return R.layout.item_profile_activities;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder
			(@NonNull ViewGroup parent, int viewType)
	{
		return new Holder(inflater, parent);
	}

	@Override
	public void onBindViewHolder
			(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		Holder h = (Holder) holder;

		CompositionAPI.UserActivity item = getItem(position);

		if (item != null) {
			// INVISIBLE rather than GONE keeps the indicator's space in the row whether or not the
			// item is new.
			h.newIndicator.setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);
			// The separator marks the last new item before an old one: with isNew values true,
			// true, false only position 1 shows it, and a new item at the end of the list shows
			// none.
			h.separator.setVisibility(item.isNew && getItemCount() > position + 1
					&& getItem(position + 1) != null
					&& !getItem(position + 1).isNew
					? View.VISIBLE : View.INVISIBLE);
			final Context context = this.context;
			final HashTagHelper.OnClickListener listener = linkClickListener;
			final CompositionAPI.UserActivity.Type type = item.getType();
			final CompositionAPI.User user = item.user;
			// An absent or invalid user gives an empty name in the message.
			final String userName = user != null && user.isValid() ?
					user.getShortPrintName() : "";
			int stringId = 0;
			String message;
			// Any type other than these three leaves stringId at 0 and falls to the fallback text
			// below.
			switch (type) {
				case LIKE:
					stringId = R.string.profile_new_like;
					break;
				case NEW_COMMENT:
					stringId = R.string.profile_new_comment;
					break;
				case REPOST:
					stringId = R.string.profile_new_repost;
					break;
			}
			if (stringId != 0) {
				message = context.getString(stringId, userName);
				if (type == CompositionAPI.UserActivity.Type.NEW_COMMENT) {
					CompositionAPI.Comment comment = item.comment;
					// A missing comment or one with empty text adds nothing, so the row reads as
					// the plain comment message.
					message += comment != null ? !TextUtils.isEmpty(comment.text)
							? ": " + item.comment.text : "" : "";
				}
			} else {
				message = "Unknown type";
			}
			// A new helper is made on each bind and attached to the title before its text is set,
			// carrying the type's analytics name and the activity's user.
			HashTagHelper helper = AppHelpers.createHashTagHelper(h.itemView, listener);
			helper.handle(h.titleView);
			helper.ownerName = type.getAnalyticsName();
			helper.setOwner(user);
			h.titleView.setText(message);
			h.clickListener = itemClickListener;
			// The avatar is shown and loaded only for a valid user; otherwise the view is hidden
			// and its load cleared so a reused row does not keep the earlier user's picture.
			boolean hasOwner = user != null && user.isValid();
			h.iconView.setVisibility(hasOwner ? View.VISIBLE : View.INVISIBLE);
			if (hasOwner) {
				Uri iconUri = Utils.parseUriOrNull(item.user.profilePicture);
				glide
					.asBitmap().load(iconUri).diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.userpic_default_small).transform(transformations)
						.into(h.iconView);
			} else {
				glide.clear(h.iconView);
			}
			// With no document or an empty result URL the thumbnail loads Uri.EMPTY.
			Uri uri = item.doc != null && item.doc.resultUrl != null &&
					!TextUtils.isEmpty(item.doc.resultUrl) ?
					Uri.parse(item.doc.resultUrl) : Uri.EMPTY;
			// A GIF extension decodes into an animated GifDrawable; anything else loads as a
			// bitmap left untransformed. Both cache only the source data on disk.
			if (!AppHelpers.isGifExtension(AppHelpers.getExtension(uri))) {
				glide
					.asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.DATA)
						.dontTransform().into(h.secondIconView);
			} else {
				glide
					.as(GifDrawable.class).load(uri).diskCacheStrategy(DiskCacheStrategy.DATA)
						.into(h.secondIconView);
			}


		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		Holder h = (Holder) holder;
		// Both image loads are cancelled and the listener dropped, so a late image or a tap cannot
		// land on the row after it is reused.
		super.onViewRecycled(h);
		glide.clear(h.iconView);
		glide.clear(h.secondIconView);
		h.clickListener = null;
	}

	public static class Holder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {

		public final TextView titleView;
		public final ImageView iconView;
		public final ImageView secondIconView;
		public final View newIndicator;
		public final View separator;
		public OnItemClickListener clickListener;

		public Holder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.item_profile_activities, parent, false), null, null);
			View v = itemView;

			iconView = v.findViewById(android.R.id.icon);
			titleView = v.findViewById(android.R.id.text1);
			secondIconView = v.findViewById(android.R.id.icon2);
			newIndicator = v.findViewById(R.id.new_indicator);
			separator = v.findViewById(android.R.id.custom);

			// Taps on the avatar, thumbnail and title all go through onClick, which passes the
			// tapped view so the listener can tell them apart.
			iconView.setOnClickListener(this);
			secondIconView.setOnClickListener(this);
			titleView.setOnClickListener(this);
			// onLongClick returns false, so a long press on the title is never consumed here.
			titleView.setOnLongClickListener(this);
		}

		@Override
		public void recycle() {
			// Drops the listener the same way onViewRecycled does.
			clickListener = null;
		}

		@Override
		public void onClick(View v) {
			if ( clickListener != null ) {
				clickListener.onItemClick(this, v);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			return false;
		}

	}
}
