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
import com.velvador.photostudio.fragments.CompositionPostEditorFragment$1;
import com.velvador.photostudio.utils.autocomplete.Autocomplete;
import com.velvador.photostudio.utils.autocomplete.Autocomplete$2;
import com.velvador.photostudio.utils.autocomplete.AutocompleteCallback;
import com.velvador.photostudio.utils.autocomplete.AutocompletePresenter;
import com.velvador.photostudio.utils.autocomplete.RecyclerViewPresenter;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import retrofit2.Call;

/**
 * Autocomplete popup of hashtag suggestions. Choosing one rewrites the tag being typed in the
 * source EditText.
 */
public class HashTagPresenter extends RecyclerViewPresenter<CompositionAPI.Tag>
{
	public static final String TAG = UtilsCommon.getTag(HashTagPresenter.class.getSimpleName());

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
			// Dropping the listener keeps a recycled row from inserting its previous tag.
			textView.setOnClickListener(null);
		}
	}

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
			// Null and empty lists both give no rows.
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
					final AutocompletePresenter.ClickProvider clickProvider = HashTagPresenter.this.clickProvider;
					if(clickProvider != null)
					{
						final Autocomplete autocomplete = ((Autocomplete$2)clickProvider).autocomplete;
						final AutocompleteCallback callback = autocomplete.callback;
						final EditText source = autocomplete.source;
						if(callback != null)
						{
							// The prior block value is saved and restored after the edit, so an
							// outer setting survives.
							final boolean block = autocomplete.block;
							autocomplete.block = true;
							final Editable text = source.getText();
							final CompositionPostEditorFragment$1 editorCallback = (CompositionPostEditorFragment$1)callback;
							boolean replaced = false;
							// replace the tag typed after the last '#' with the chosen one
							final int hashIndex = text.toString().lastIndexOf('#');
							if(hashIndex != -1)
							{
								final int start = hashIndex + 1;
								// The typed tag runs from just after '#' to findTagEnd. It is
								// replaced by the term plus a space, and the cursor goes after
								// that space. Example: "hi #ca" with "cat" gives start 4, and if
								// findTagEnd returns 6 the result is "hi #cat " with the cursor at
								// 8.
								final int end = HashTagHelper.findTagEnd(text, start);
								final String replacement = tag.term + " ";
								text.replace(start, end, replacement);
								editorCallback.this$0.editText.setSelection(replacement.length() + start);
								replaced = true;
							}
							// The popup is closed only when a '#' was found; otherwise it stays
							// open.
							if(replaced)
							{
								autocomplete.dismissPopup();
							}
							autocomplete.block = block;
						}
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
			holder.recycle();
		}
	}



	public final CompositionAPI client;

	public Call<List<CompositionAPI.Tag>> pendingCall;

	public Adapter adapter;

	public HashTagPresenter(Context context)
	{
		super(context);
		client = RestClient.getClient(context);
	}
}
