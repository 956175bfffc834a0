/*
 * Lists users in a RecyclerView, one row per user with a round avatar, full name, a new-item
 * marker and a follow or unfollow button. The caller assigns the users list directly; a null list
 * shows as empty, and stable ids come from each user's uid, or from the position where no user is
 * found. Binding fills the row, starts the avatar load and sets the click listener; recycling
 * cancels the load and clears the listener so a reused row keeps nothing from its earlier user.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class ProfileFollowAdapter extends GroupAdapter {

	public static final String TAG;

	static {
		TAG = UtilsCommon.getTag(ProfileFollowAdapter.class.getSimpleName());
	}


	public final OnItemClickListener itemClickListener;
	public final RequestManager glide;
	/**
	 * Center-crop then circle, applied in that order to each avatar; one array is shared by all
	 * loads.
	 */
	public final Transformation[] transformations;
	public List<CompositionAPI.User> users;
	public final LayoutInflater inflater;

	public ProfileFollowAdapter(Context context, OnItemClickListener itemClickListener) {
		glide = Glide.with(context);
		inflater = LayoutInflater.from(context);
		transformations = new Transformation[] { new CenterCrop(), new CircleTransform() };
		this.itemClickListener  = itemClickListener;
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public CompositionAPI.User getItem(int pos) {
		return Utils.isValidListIndex(users, pos) ? users.get(pos) : null;
	}

	@Override
	public long getItemId(int position) {
		CompositionAPI.User item = getItem(position);
		return item != null ? item.uid : position;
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
		// The layout id doubles as the single view type, which onCreateViewHolder ignores.
		return R.layout.item_follow;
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

		CompositionAPI.User item = getItem(position);

		if ( item != null) {
			h.titleView.setText(item.getLongPrintName());
			h.newIndicator.setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);
			// Shown only on a new user directly followed by an old one, marking where new entries
			// end; for isNew values true, false only position 0 shows it.
			h.separator.setVisibility(item.isNew && getItemCount() > position + 1
					&& getItem(position + 1) != null
					&& !getItem(position + 1).isNew
					? View.VISIBLE : View.INVISIBLE);

			// On the user's own row both buttons are GONE; otherwise exactly one shows, follow
			// when not yet following and unfollow when following.
			boolean me = item.isMeOwner();
			h.followButton.setVisibility(!me && !item.isMeFollowing()
					? View.VISIBLE : View.GONE);
			h.unfollowButton.setVisibility(!me && item.isMeFollowing()
					? View.VISIBLE : View.GONE);

			// An invalid user hides the avatar and clears its load so a reused row does not keep
			// the earlier picture.
			boolean hasOwner = item.isValid();
			h.iconView.setVisibility(hasOwner ? View.VISIBLE : View.INVISIBLE);

			if (hasOwner) {
				Uri iconUri = Utils.parseUriOrNull(item.profilePicture);
				glide
						.asBitmap()
						.load(iconUri)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.userpic_default_small)
						.transform(transformations)
						.into(h.iconView);
			} else {
				glide.clear(h.iconView);
			}

			h.clickListener = itemClickListener;
		}
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
		Holder h = (Holder) holder;
		// Cancels the avatar load and drops the listener so neither reaches the row after it is
		// reused.
		super.onViewRecycled(h);
		glide.clear(h.iconView);
		h.clickListener = null;
	}

	public static class Holder
			extends MultiChoiceController.MultiChoiceViewHolder
			implements RecycledView {

		public final TextView titleView;
		public final ImageView iconView;
		public final Button followButton;
		public final Button unfollowButton;
		public final View newIndicator;
		public final View separator;
		public OnItemClickListener clickListener;

		public Holder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
			this(inflater.inflate(R.layout.item_follow, parent, false));
		}

		private Holder(View v) {
			super(v, v, null);

			iconView = v.findViewById(android.R.id.icon);
			titleView = v.findViewById(android.R.id.text1);
			followButton = v.findViewById(android.R.id.button1);
			unfollowButton = v.findViewById(android.R.id.button2);
			newIndicator = v.findViewById(R.id.new_indicator);
			separator = v.findViewById(android.R.id.custom);

			// Avatar, name and both buttons all report through onClick with the tapped view, so
			// the listener can tell a follow tap from an unfollow tap.
			iconView.setOnClickListener(this);
			titleView.setOnClickListener(this);
			followButton.setOnClickListener(this);
			unfollowButton.setOnClickListener(this);
		}

		@Override
		public void recycle() {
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
			// Long presses are never consumed here.
			return false;
		}



	}
}
