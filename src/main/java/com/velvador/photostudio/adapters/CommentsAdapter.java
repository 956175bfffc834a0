/*
 * Binds a list of Comment objects to item_comment rows inside a GroupAdapter, drawing each row's
 * author avatar, hashtag-aware text, highlight background and selection check. Callers swap the
 * data with setComments and move the highlight with setSelectedComment, and both pass the item
 * count from before the change to refreshFrom. Row clicks and long clicks reach the holder, which
 * forwards them to the listener that binding stores on it and recycling clears.
 * CommentChoiceController keeps the single checked id that binding reads; changing it redraws the
 * fragment's group adapter and either copies the chosen comment into the fragment's selection
 * fields and starts action mode, or clears them and finishes it.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.client.CompositionAPI.Comment;
import com.velvador.photostudio.client.CompositionAPI.User;
import com.velvador.photostudio.controls.statedview.StatedFrameLayout;
import com.velvador.photostudio.fragments.CompositionCommentFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public class CommentsAdapter extends GroupAdapter
{

	public static final String TAG = UtilsCommon.getTag(CommentsAdapter.class.getSimpleName());

	public final LayoutInflater inflater;
	public final boolean showSelection;
	public final RequestManager requestManager;
	public final Transformation[] transformations;
	public List<Comment> comments;
	/**
	 * Id of the highlighted comment, or -1 for none; binding compares it with each comment's int
	 * id.
	 */
	public long selectedCommentId = -1;

	/**
	 * May be null, in which case binding never touches the check state.
	 */
	public final CommentChoiceController choiceController;
	public final HashTagHelper.OnClickListener hashTagClickListener;
	public final OnItemClickListener.OnItemLongClickListener longClickListener;


	public CommentsAdapter(Context context, boolean showSelection,
			CommentChoiceController choiceController,
			HashTagHelper.OnClickListener hashTagClickListener,
			OnItemClickListener.OnItemLongClickListener longClickListener)
	{
		inflater = LayoutInflater.from(context);
		requestManager = Glide.with(context);
		this.choiceController = choiceController;
		// Glide applies these in order: the avatar is center-cropped first, then made circular.
		transformations = new Transformation[] {
			new CenterCrop(),
			new CircleTransform()
		};
		this.showSelection = showSelection;
		this.hashTagClickListener = hashTagClickListener;
		this.longClickListener = longClickListener;

		// Stable ids come from getItemId, which is the comment id, or the position when the index
		// has no comment.
		setHasStableIds(true);
	}

	@Override
	public String getTitle() {
		return TAG;
	}

	@Override
	public int getItemCount(){ return comments == null ? 0 : comments.size(); }

	@Override
	public long getItemId(int position)
	{
		Comment comment = getItem(position);
		return comment != null ? comment.id : position;
	}

	@Override
	public int getItemViewType(int position) {
		// There is only one row type, keyed by the layout id it inflates.
		return R.layout.item_comment;
	}

	@Override
	public boolean isSelectable(int position) {
		return true;
	}

	@Override
	public Comment getItem(int position)
	{
		// Returns null whenever Utils.isValidListIndex rejects the position, so callers must check
		// for null.
		return Utils.isValidListIndex(comments, position) ? comments.get(position) : null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int _position)
	{
		CommentHolder holder = (CommentHolder) viewHolder;
		Comment comment = getItem(_position);
		// When there is no comment at this position, the holder's views are left as they were.
		if(comment != null)
		{
			boolean showSelection = this.showSelection;
			HashTagHelper.OnClickListener hashTagClickListener = this.hashTagClickListener;

			// In selection mode the check container replaces the action button, and the button's
			// clicks go to the holder only outside that mode.
			holder.checkContainer.setVisibility(showSelection ? View.VISIBLE : View.GONE);
			holder.actionButton.setVisibility(!showSelection ? View.VISIBLE : View.GONE);
			holder.actionButton.setOnClickListener(!showSelection ? holder : null);

			// A new helper is made on each bind and attached to the text view before the text is
			// set, so it sees the new text.
			HashTagHelper helper = AppHelpers.createHashTagHelper(holder.itemView, hashTagClickListener);
			helper.handle(holder.text);

			Comment repliedToComment = comment.parent;
			User repliedToUser = repliedToComment != null ? repliedToComment.user : null;
			String newText = comment.getTextWithAuthorName();

			// The helper is keyed by the comment id as a string, with the author as owner and the
			// parent comment's author, if any, as the mentioned user.
			helper.ownerName = Integer.toString(comment.id);
			helper.setOwner(comment.user);
			helper.setMentionUser(repliedToUser);
			holder.text.setText(newText);

			holder.itemView.setBackgroundResource(selectedCommentId == comment.id ? R.drawable.comment_anchor_selector : R.drawable.comment_selector);

			if(choiceController != null)
			{
				Checkable stateView = holder.stateView;
				if(stateView != null)
				{
					int id = comment.id;
					int selectedId = choiceController.selectedId;
					// The row is checked only when the controller holds a real id, not -1, that
					// equals this comment's id.
					stateView.setChecked(selectedId != -1 && selectedId == id);
				}
			}

			User user = comment.user;
			boolean userValid = user != null && user.isValid();
			// INVISIBLE rather than GONE keeps the avatar's space, so text stays aligned for
			// comments whose user is invalid.
			holder.avatar.setVisibility(!userValid ? View.INVISIBLE : View.VISIBLE);
			if(userValid)
			{
				Uri uri = Utils.parseUriOrNull(comment.user.profilePicture);
				// The picture URI may be null after parsing; until it loads, or if it fails, the
				// default small userpic is shown.
				final RequestBuilder request = (RequestBuilder) requestManager
						.asBitmap()
						.load(uri)
						.placeholder(R.drawable.userpic_default_small)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.transform(transformations);
				request.into(holder.avatar);
			}
			else
			{
				// Clearing stops a recycled holder from still showing, or later receiving, the
				// previous row's avatar.
				requestManager.clear(holder.avatar);
			}

			// Set last, after every view is bound, so clicks only reach a fully bound row.
			holder.longClickListener = longClickListener;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new CommentHolder(inflater, parent);
	}

	@Override
	public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder)
	{
		CommentHolder holder = (CommentHolder)viewHolder;
		super.onViewRecycled(holder);
		// Resetting the background, cancelling the avatar load and dropping the listener keeps a
		// pooled holder from acting for its old comment.
		holder.itemView.setBackground(null);
		requestManager.clear(holder.avatar);
		holder.longClickListener = null;
	}

	public Comment findCommentById(long id)
	{
		if(UtilsCommon.isEmpty(comments)) return null;
		// Linear scan that returns the first comment whose int id equals the long argument, or
		// null.
		for(Comment comment : comments)
		{
			if(comment.id == id) return comment;
		}
		return null;
	}

	public void setSelectedComment(Comment comment)
	{
		// A null comment means -1, which clears the highlight; picking the id already highlighted
		// returns early without a refresh.
		long itemId = comment != null ? comment.id : -1;
		if(itemId == selectedCommentId) return;

		int totalCount = getItemCount();
		selectedCommentId = itemId;
		refreshFrom(totalCount);
	}

	public void setComments(List<Comment> comments)
	{
		// The count is read before the list is replaced, so refreshFrom gets the old size, for
		// example 3 when five comments replace three.
		final int totalCount = getItemCount();
		this.comments = comments;
		refreshFrom(totalCount);
	}

	/**
	 * The inflated root must be a StatedFrameLayout, because the constructor casts it for the base
	 * holder.
	 */
	public static class CommentHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView
	{
		public final ImageView avatar;
		public final TextView text;
		public final View actionButton;
		public final View checkContainer;

		public OnItemClickListener.OnItemLongClickListener longClickListener;

		public CommentHolder(LayoutInflater inflater, ViewGroup parent)
		{
			this(inflater.inflate(R.layout.item_comment, parent, false));
		}

		private CommentHolder(View itemView)
		{
			super(itemView, null, (StatedFrameLayout) itemView);
			avatar = (ImageView)itemView.findViewById(android.R.id.icon);
			text = (TextView)itemView.findViewById(android.R.id.text1);
			actionButton = itemView.findViewById(android.R.id.button1);
			checkContainer = itemView.findViewById(android.R.id.custom);
			// The avatar, the text and the whole row all route clicks to this holder; the text and
			// the row also route long clicks.
			avatar.setOnClickListener(this);
			text.setOnClickListener(this);
			text.setOnLongClickListener(this);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void recycle()
		{
			longClickListener = null;
		}

		@Override
		public void onClick(View view)
		{
			// Plain clicks also go through the long-click listener, using its onItemClick method.
			if(longClickListener != null) longClickListener.onItemClick(this, view);
		}

		@Override
		public boolean onLongClick(View view)
		{
			// Returns false with no listener, so the long press is not consumed.
			return longClickListener != null && longClickListener.onItemLongClick(this, view);
		}
	}

	/**
	 * Tracks a single chosen comment id, where -1 means none. The callback hands over the comments
	 * fragment whose selection fields follow the chosen comment.
	 */
	public static class CommentChoiceController
	{
		public int selectedId;
		public final Callback callback;

		public interface Callback {
			CompositionCommentFragment getFragment();

			boolean startActionMode();

			boolean finishActionMode();
		}

		public CommentChoiceController(int selectedId, Callback callback)
		{
			this.selectedId = selectedId;
			this.callback = callback;
		}

		/**
		 * Any change, including a toggle back to -1, drives the fragment's selection state and
		 * action mode; an unchanged value does nothing.
		 */
		public void setSelectedId(int id)
		{
			// The old value is read before the assignment. Starting from 5, setSelectedId(5) gives -1 and
			// setSelectedId(7) gives 7, both changed. Starting from -1, setSelectedId(-1) leaves the value
			// unchanged.
			boolean changed = selectedId != (selectedId = selectedId == id ? -1 : id);
			if(callback != null && changed)
			{
				CompositionCommentFragment fragment = callback.getFragment();
				// If the fragment is gone, the method returns before any fragment field or action
				// mode is touched.
				if(UtilsCommon.isGone(fragment)) return;

				RecyclerView.Adapter recyclerAdapter = fragment.groupAdapter;
				// Redraws every row so each check box matches the new id.
				if(recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();

				CommentChoiceController controller = fragment.choiceController;
				// The id is read back from the fragment's own controller, and a missing
				// commentsAdapter falls through to clearing the selection.
				if(controller != null && controller.selectedId != -1 && fragment.commentsAdapter != null)
				{
					int chosenId = controller.selectedId;
					Comment comment = fragment.commentsAdapter.findCommentById(chosenId);
					boolean isDescription = false;
					if(comment == null)
					{
						// Not a regular comment: look it up among the description items
						comment = fragment.ownerCommentsAdapter.findCommentById(chosenId);
						// A match found only among the owner comments marks the selection as the
						// description.
						isDescription = comment != null;
					}
					if(comment != null && comment.user != null)
					{
						fragment.mSelectedCommentId = chosenId;
						fragment.mSelectedCommentUserId = comment.user.uid;
						fragment.mSelectedCommentText = comment.text;
						fragment.mIsSelectedDescription = isDescription;
						Context context = fragment.requireContext();
						// Analytics reports the composition id for the description and the comment
						// id otherwise; the owner value is worked out from the commenter, the
						// composition author and that flag.
						long commentId = fragment.mIsSelectedDescription ? fragment.composition.id : fragment.mSelectedCommentId;
						AnalyticsEvent.CommentOwner owner = AnalyticsEvent.CommentOwner.get(context,
								fragment.mSelectedCommentUserId, fragment.composition.userUid, isDescription);
						VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
						EventParams.Builder builder = EventParams.builder();
						builder.putObject("commentId", Long.toString(commentId));
						builder.add("owner", owner.value);
						manager.sendEvent("comment_long_tap", builder.getParams());
						callback.startActionMode();
						return;
					}
				}

				// Reached when the id is -1, is not found, or belongs to a comment with no user;
				// the selection fields are reset before action mode ends.
				fragment.mSelectedCommentId = -1;
				fragment.mSelectedCommentUserId = -1;
				fragment.mSelectedCommentText = null;
				fragment.mIsSelectedDescription = false;
				callback.finishActionMode();
			}
		}
	}

}
