/*
 * Joins several GroupAdapter lists into one RecyclerView adapter, placing them end to end in list
 * order. A global position is mapped to a group and a local position by walking the groups in turn
 * and subtracting each group's item count, and every count, id, type and bind call goes through
 * that mapping. The group that produced each view type and each bound holder is stored in a map,
 * so that holder creation and recycling reach that same group. Stable ids pack the group index
 * into the top bits of the long id. The constructor sets each group's group field to this adapter.
 */
package com.velvador.photostudio.adapters;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupRecyclerViewAdapter extends SelectableAdapter<RecyclerView.ViewHolder>
{
	public final String TAG = UtilsCommon.getTag(GroupRecyclerViewAdapter.class.getSimpleName());

	public final String name;

	public final List<GroupAdapter> adapters;
	/**
	 * The number of high id bits that hold the group index. It is fixed from the group count when
	 * the adapter is built.
	 */
	public final int groupIdBits;

	public boolean useLocalIds;

	public final HashMap<Integer, GroupAdapter> viewTypeOwners = new HashMap<>();
	public final HashMap<RecyclerView.ViewHolder, GroupAdapter> holderOwners = new HashMap<>();

	public static interface CheckedItemHolder
	{
		void setChecked(boolean checked);
	}

	public GroupRecyclerViewAdapter(String name, List<GroupAdapter> adapters)
	{
		this.name = name;
		this.adapters = new ArrayList<>(adapters);

		int bits;
		// 0 or 1 group uses 0 bits, 2 groups use 1 bit, 3 to 4 groups use 2 bits, 5 to 8 groups
		// use 3 bits, and 9 or more groups use 8 bits.
		if(this.adapters.size() < 2)
		{
			bits = 0;
		}
		else if(this.adapters.size() < 3)
		{
			bits = 1;
		}
		else if(this.adapters.size() < 5)
		{
			bits = 2;
		}
		else if(this.adapters.size() < 9)
		{
			bits = 3;
		}
		else
		{
			bits = 8;
		}

		groupIdBits = bits;

		// Stable ids are turned on here only if every group reports hasStableIds; one group
		// without them leaves ids off.
		boolean allHasStableIds = true;
		for(GroupAdapter adapter : this.adapters)
		{
			allHasStableIds &= adapter.hasStableIds();
			adapter.group = this;
		}
		if(allHasStableIds)
		{
			super.setHasStableIds(true);
		}
	}

	/**
	 * Returns -1 when the adapter is not one of this adapter's groups.
	 */
	public int toAdapterPosition(GroupAdapter adapter, int localPosition)
	{
		final PositionInfo info = findPositionInfoForAdapter(adapter, localPosition);
		return info == null ? -1 : info.globalPosition;
	}

	@Override
	public int getItemCount()
	{
		int result = 0;
		for(GroupAdapter adapter : adapters)
		{
			result += adapter.getItemCount();
		}
		return result;
	}

	@Override
	public long getItemId(int position)
	{
		if(hasStableIds())
		{
			final PositionInfo info = findPositionInfo(position);
			if(info != null)
			{
				final long result;
				// With useLocalIds set, the group's own getItemId is skipped and the local
				// position is used as the id.
				if(useLocalIds)
				{
					result = info.localPosition;
				}
				else
				{
					final long itemId = info.adapter.getItemId(info.localPosition);
					result = itemId;
				}
				// With fewer than two groups no bits are reserved, and the id passes through
				// unchanged.
				if(groupIdBits < 1)
				{
					return result;
				}
				else if(result != -1)
				{
					// group index in the high bits, item id in the rest
					final long prefix = ((long)info.groupIndex) << (Long.SIZE - groupIdBits);
					// The left shift followed by the unsigned right shift clears the top
					// groupIdBits bits. For example, with 2 bits, group 3 and id 5, the prefix is
					// 3<<62, and the result is 0xC000000000000005. An id of -1 falls through to
					// NO_ID.
					final long idSuffix = (result << groupIdBits) >>> groupIdBits;
					return prefix | idSuffix;
				}
			}
		}
		return RecyclerView.NO_ID;
	}

	@Override
	public int getItemViewType(int position)
	{
		final PositionInfo info = findPositionInfo(position);
		// Integer.MAX_VALUE marks a position that maps to no group; onCreateViewHolder answers
		// that type with an empty FrameLayout holder.
		if(info == null) return Integer.MAX_VALUE;
		final int type = info.adapter.getItemViewType(info.localPosition);
		// There is one owner per type, so a type reported by two groups belongs to whichever
		// reported it last.
		viewTypeOwners.put(type, info.adapter);
		return type;
	}

	public PositionInfo findPositionInfo(int position)
	{
		int offset = 0;
		int groupIndex = 0;
		for(GroupAdapter adapter : adapters)
		{
			final int groupItemCount = adapter.getItemCount();
			// For example, with groups of 3 and 4 items, position 5 fails the first group (5 is
			// not below 3), the offset becomes 3, and 5-3=2 is below 4, giving group 1 at local
			// position 2.
			if(position - offset < groupItemCount)
			{
				return new PositionInfo(position, groupIndex, adapter, position - offset);
			}
			offset += groupItemCount;
			groupIndex++;
		}
		// A position past the end is logged with a stack trace and returns null instead of
		// throwing, so every caller checks for null.
		new IllegalStateException("Invalid position: " + position + ", " + toString()).printStackTrace();
		return null;
	}

	public PositionInfo findPositionInfoForAdapter(GroupAdapter adapter, int localPosition)
	{
		int offset = 0;
		int groupIndex = 0;
		for(GroupAdapter a : adapters)
		{
			if(a == adapter)
			{
				// The global position is the sum of the counts of the groups before this one plus
				// localPosition.
				return new PositionInfo(offset + localPosition, groupIndex, adapter, localPosition);
			}
			final int groupItemCount = a.getItemCount();
			offset += groupItemCount;
			groupIndex++;
		}
		new IllegalStateException("Invalid group: " + adapter.getTitle() + "Invalid position: " + (offset + localPosition) + ", " + toString()).printStackTrace();
		return null;
	}

	public void detachGroups()
	{
		for(GroupAdapter adapter : adapters)
		{
			adapter.detachGroup(this);
		}
	}

	@Deprecated
	@Override
	public void setHasStableIds(boolean hasStableIds)
	{
		super.setHasStableIds(hasStableIds);
	}

	/**
	 * Turning this on enables stable ids even when some group lacks them, since ids then come from
	 * local positions.
	 */
	public void setUseLocalIds(boolean useLocalIds)
	{
		this.useLocalIds = useLocalIds;
		super.setHasStableIds(true);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		for(GroupAdapter adapter : adapters)
		{
			adapter.onAttachedToRecyclerView(recyclerView);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// A reused item view can still show the pressed state from its earlier item, so that state
		// is cleared before binding.
		if(holder.itemView.isPressed())
		{
			holder.itemView.setPressed(false);
		}
		final PositionInfo info = findPositionInfo(position);
		if(info == null) return;
		// Storing the owning group lets onViewRecycled return the holder to it even after
		// positions have changed.
		holderOwners.put(holder, info.adapter);
		info.adapter.onBindViewHolder(holder, info.localPosition);
		if(selectionDirty)
		{
			updateHolderChecked(holder, position == selectedPosition);
		}
		Utils.setItemDescription(holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if(viewType != Integer.MAX_VALUE)
		{
			GroupAdapter adapter = viewTypeOwners.get(viewType);
			if(adapter != null)
			{
				return adapter.onCreateViewHolder(parent, viewType);
			}
		}
		return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext()))
		{
		};
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);
		for(GroupAdapter adapter : adapters)
		{
			adapter.onDetachedFromRecyclerView(recyclerView);
		}
	}

	@Override
	public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder)
	{
		String message = "onFailedToRecycleView " + holder;
		return super.onFailedToRecycleView(holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		// Recycling tries the stored owner first, then the group found from the holder's current
		// binding position, and last the holder's own recycle method.
		GroupAdapter adapter = holderOwners.remove(holder);
		if(adapter != null)
		{
			adapter.onViewRecycled(holder);
			return;
		}
		final int bindingPosition = holder.getBindingAdapterPosition();
		if(bindingPosition != RecyclerView.NO_POSITION)
		{
			final PositionInfo info = findPositionInfo(bindingPosition);
			if(info != null && info.localPosition != RecyclerView.NO_POSITION)
			{
				info.adapter.onViewRecycled(holder);
				return;
			}
		}

		if(holder instanceof RecycledView)
		{
			((RecycledView)holder).recycle();
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append(' ');
		sb.append(TAG);
		sb.append('@');
		sb.append(Integer.toHexString(hashCode()));
		sb.append('[');
		boolean comma = false;
		for(GroupAdapter adapter : adapters)
		{
			if(comma)
			{
				sb.append(", ");
			}
			else
			{
				comma = true;
			}
			sb.append(adapter.toString());
		}
		sb.append(']');
		return sb.toString();
	}

	public static class PositionInfo
	{
		public final int globalPosition;
		public final int groupIndex;
		public final GroupAdapter adapter;
		public final int localPosition;

		public PositionInfo(int globalPosition, int groupIndex, GroupAdapter adapter, int localPosition)
		{
			this.globalPosition = globalPosition;
			this.groupIndex = groupIndex;
			this.adapter = adapter;
			this.localPosition = localPosition;
		}
	}
}
