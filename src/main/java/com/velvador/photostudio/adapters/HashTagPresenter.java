/*
 * Runs a hashtag autocomplete popup as a RecyclerViewPresenter of CompositionAPI.Tag. The inner
 * Adapter shows each tag as "#term" and, on a click, passes the tag to the presenter's
 * clickProvider. The static insertTag writes a chosen tag into the EditText's text. The presenter
 * also holds the REST client and the tag search in flight; TagSearchCallback writes the results
 * into adapter.tags and clears pendingCall.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.utils.autocomplete.AutocompletePresenter;
import com.velvador.photostudio.utils.autocomplete.RecyclerViewPresenter;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import retrofit2.Call;

public class HashTagPresenter extends RecyclerViewPresenter<CompositionAPI.Tag>
{
	public static final String TAG = UtilsCommon.getTag(HashTagPresenter.class.getSimpleName());

	/**
	 * The inflated item view is itself the TextView, and recycle drops its click listener.
	 */
	public static class Holder extends RecyclerView.ViewHolder implements RecycledView
	{
		public final TextView textView;

		public Holder(LayoutInflater layoutInflater, ViewGroup parent)
		{
			super(layoutInflater.inflate(R.layout.item_hashtag, parent, false));
			textView = (TextView)itemView;
		}

		@Override
		public void recycle()
		{
			textView.setOnClickListener(null);
		}
	}

	/**
	 * This class is not static, so its click handler can reach the presenter's clickProvider.
	 */
	public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		public final LayoutInflater inflater;

		public List<CompositionAPI.Tag> tags;

		public Adapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount()
		{
			return tags == null || tags.isEmpty() ? 0 : tags.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return R.layout.item_hashtag;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
		{
			final Holder holder = (Holder)vh;
			final CompositionAPI.Tag tag = tags.get(position);
			holder.textView.setText("#" + tag.term);
			holder.textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The provider is read when the click happens, not when the row is bound, so a
					// provider set after binding is still used; while it is null, clicks do
					// nothing.
					final AutocompletePresenter.ClickProvider clickProvider = HashTagPresenter.this.clickProvider;
					if(clickProvider != null)
					{
						// The provider hands the tag to the Autocomplete's callback, which puts it
						// in the text with insertTag and closes the popup when that succeeds.
						clickProvider.click(tag);
					}
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new Holder(inflater, parent);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder vh)
		{
			final Holder holder = (Holder)vh;
			super.onViewRecycled(holder);
			// Clearing the listener stops a recycled row from holding on to its old tag.
			holder.recycle();
		}
	}



	/**
	 * Replaces the tag typed after the last '#' in text with the chosen one, and puts the cursor in
	 * source after it. Returns false, changing nothing, when the text has no '#'.
	 */
	public static boolean insertTag(EditText source, Editable text, CompositionAPI.Tag tag)
	{
		boolean replaced = false;
		// replace the tag typed after the last '#' with the chosen one
		final int hashIndex = text.toString().lastIndexOf('#');
		if(hashIndex != -1)
		{
			final int start = hashIndex + 1;
			// The typed tag runs from just after '#' up to the position that findTagEnd returns.
			final int end = HashTagHelper.findTagEnd(text, start);
			final String replacement = tag.term + " ";
			text.replace(start, end, replacement);
			// For example, with "hi #ca" and the tag "cat", start is 4, and if findTagEnd returns
			// 6 the text becomes "hi #cat " and the cursor goes to 4+4=8.
			source.setSelection(replacement.length() + start);
			replaced = true;
		}
		return replaced;
	}

	public final CompositionAPI client;

	/**
	 * The tag search in flight, if any. TagSearchCallback sets it to null only when the call that
	 * finishes is still this one.
	 */
	public Call<List<CompositionAPI.Tag>> pendingCall;

	/**
	 * TagSearchCallback writes its results into this adapter, so it must be set before a
	 * successful response arrives.
	 */
	public Adapter adapter;

	public HashTagPresenter(Context context)
	{
		super(context);
		client = RestClient.getClient(context);
	}
}
